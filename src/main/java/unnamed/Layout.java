/*
 * Shared static state: the hall grid's measures and the seat picked in the table view.
 */
package unnamed;

/** The hall grid's measures, the seat shown in the table view and the table chosen to play. */
public class Layout {
	public static int cellWidth = 18;
	public static int cellHeight = 16;
	public static int gapX = 10;
	public static int gapY = 15;
	public static int originY = 14;
	public static int seatShown = 1;

	/** Makes table and seat the ones the table screen reads. */
	public static void chooseSeat(String table, int seat) {
		// The table screen reads gameId and playerId, so this is called before it opens.
		GameSession.gameId = table;
		GameSession.playerId = "" + seat;
	}
}
