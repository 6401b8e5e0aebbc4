/*
 * Keeps the gomoku board as a cols x rows grid of colours, where 0 is empty. place puts the colour
 * of the player to move on a free cell and flips turn between 0 and 1, and isWinningMove checks
 * the stone just placed for a line of five. reset empties the cells but leaves colors, turn and
 * the player indexes alone.
 */
package unnamed;

/**
 * The cells of a gomoku board and whose turn it is. colors holds each player's stone colour
 * (colour 1 moves first); turn, myIndex and otherIndex index it.
 */
public class BoardModel {
	private int[][] cells;
	public int[] colors = { 2, 1 };
	public int turn = 0;
	public int myIndex = 0;
	public int otherIndex = 1;
	public int myColor = 0;
	private boolean moveRejected = false;

	public BoardModel(int cols, int rows) {
		reset(cols, rows);
	}

	public int[][] getCells() {
		return cells;
	}

	public boolean isMyTurn() {
		return turn == myIndex;
	}

	/** Puts the colour to move on a free cell and passes the turn; a taken cell is rejected. */
	public void place(int x, int y) {
		// The flag stays set until the next place or reset, so callers check isMoveRejected right
		// after place; a rejected move keeps the turn.
		moveRejected = cells[x][y] != 0;
		if (!moveRejected) {
			cells[x][y] = colors[turn];
			turn = 1 - turn;
		}
	}

	public boolean isMoveRejected() {
		return moveRejected;
	}

	/** Five or more stones of the colour at (x, y) in a row, column or diagonal through it. */
	public boolean isWinningMove(int x, int y) {
		int[][] directions = { { 1, 0 }, { 0, 1 }, { 1, 1 }, { 1, -1 } };
		for (int d = 0; d < directions.length; d++) {
			// Both directions are counted beside the stone itself: with stones at x = 3..7 in a
			// row, checking (5, y) gives 1 + 2 + 2 = 5, a win.
			int count = 1 + count(x, y, directions[d][0], directions[d][1])
					+ count(x, y, -directions[d][0], -directions[d][1]);
			if (count >= 5) {
				return true;
			}
		}
		return false;
	}

	private int count(int x, int y, int dx, int dy) {
		int n = 0;
		int cx = x + dx;
		int cy = y + dy;
		// The walk stops at the board edge or at the first cell that differs from the one at (x,
		// y).
		while (cx >= 0 && cy >= 0 && cx < cells.length && cy < cells[0].length && cells[cx][cy] == cells[x][y]) {
			n++;
			cx += dx;
			cy += dy;
		}
		return n;
	}

	public void set(int x, int y, int value) {
		cells[x][y] = value;
	}

	/** Empties the board; the colours and the turn stay for the caller to set. */
	public void reset(int cols, int rows) {
		cells = new int[cols][rows];
		moveRejected = false;
	}

	public int getCurrentColor() {
		return colors[turn];
	}
}
