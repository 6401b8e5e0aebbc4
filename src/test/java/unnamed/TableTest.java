/*
 * Checks the board rules and the parsing of wire params, then plays a whole round over the
 * network. BoardModel must find five in a row in all four directions, and StringUtil.getParam must
 * match keys whole and unescape values. A 2010 table state must rebuild the board, and a round the
 * app wins must update the score and swap the colours for the next round.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.waitFor;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import main.Main;
import unnamed.Harness.Peer;

public class TableTest {
	@Test
	public void fiveInARowWinsAndFourDoesNot() {
		int[][] directions = { { 1, 0 }, { 0, 1 }, { 1, 1 }, { 1, -1 } };
		for (int d = 0; d < directions.length; d++) {
			BoardModel board = new BoardModel(15, 15);
			for (int i = 0; i < 5; i++) {
				board.set(5 + i * directions[d][0], 7 + i * directions[d][1], 1);
				if (i == 3) {
					// After four stones the line is not yet a win, checked from the end stone at
					// (5, 7).
					assertFalse(board.isWinningMove(5, 7));
				}
			}
			// The win is checked from the middle stone, so the count has to run both ways along
			// the line.
			assertTrue(board.isWinningMove(5 + 2 * directions[d][0], 7 + 2 * directions[d][1]));
		}
		BoardModel mixed = new BoardModel(15, 15);
		for (int i = 0; i < 5; i++) {
			// The colour-2 stone at (2, 0) splits the row, so from (0, 0) there are only two in a
			// row.
			mixed.set(i, 0, i == 2 ? 2 : 1);
		}
		assertFalse(mixed.isWinningMove(0, 0));
	}

	@Test
	public void getParamTakesExactKeysAndUnescapes() {
		// c0, c and c1 share a prefix, so getParam must match the key whole: c gives 1, not 2. The
		// escaped m holds &, = and a newline and must come back unchanged.
		String data = "c0=2&c=1&c1=1&m=" + StringUtil.escape("a&b=c%\n") + "&";
		assertEquals("1", StringUtil.getParam(data, "c"));
		assertEquals("2", StringUtil.getParam(data, "c0"));
		assertEquals("a&b=c%\n", StringUtil.getParam(data, "m"));
		assertNull(StringUtil.getParam(data, "x"));
	}

	@Test
	public void theTableStateRebuildsTheBoard() throws Exception {
		Peer peer = Harness.seat(10, 1);
		Main app = Harness.app;
		// cm holds two digits of x then two of y per move, as the server's move string does. So
		// 0707, 0708 and 0809 place stones at (7, 7), (7, 8) and (8, 9), with values 1, 2 and 1.
		// s=1 gives state 1, and the move timer restarts at 60.
		app.gomoku.onServerMessage(2010, "s=1&w1=2&w2=1&c=0&c0=1&c1=2&cm=070707080809");
		BoardModel board = Harness.board();
		assertEquals(1, board.getCells()[7][7]);
		assertEquals(2, board.getCells()[7][8]);
		assertEquals(1, board.getCells()[8][9]);
		assertEquals(0, board.getCells()[0][0]);
		assertEquals(2, app.gomoku.wins[0]);
		assertEquals(1, app.gomoku.state);
		assertEquals(60, app.gomoku.moveTimer);
		peer.close();
	}

	@Test
	public void aRoundIsPlayedToFiveInARow() throws Exception {
		Peer peer = Harness.seat(11, 1);
		Main app = Harness.app;
		String me = GameSession.records.getPlayer(11, 1)[0];
		// The score is read before the round so the win's change can be measured.
		int score = Integer.parseInt(((String[]) GameSession.playerCache.get(me))[2]);
		Harness.start(peer);
		for (int i = 0; i < 5; i++) {
			app.gomoku.cursorX = 3 + i;
			app.gomoku.cursorY = 4;
			Harness.press(app.gomoku, Canvas.FIRE);
			if (i < 4) {
				peer.expect("2014?x=" + (3 + i) + "&y=4&");
				peer.send("2014?x=" + (3 + i) + "&y=5&");
				waitFor("the other move", () -> Harness.board().getCells()[app.gomoku.cursorX][5] == 2);
			}
			// It is the app's turn again, and FIRE on (4, 5), where the peer's stone already lies,
			// must send no move.
			if (i == 1) {
				app.gomoku.cursorY = 5;
				Harness.press(app.gomoku, Canvas.FIRE);
				assertTrue(peer.silent("2014"));
			}
		}
		// The winning move and the win notice may arrive in either order.
		String[] last = { peer.expect("20"), peer.expect("20") };
		// Sorting orders the two lines by text, so 2006 comes before 2014 whichever arrived first.
		java.util.Arrays.sort(last);
		assertEquals("2006?p=1", last[0]);
		assertEquals("2014?x=7&y=4&", last[1]);
		assertEquals(3, app.gomoku.state);
		assertEquals("恭喜！你赢了！", app.gomoku.statusText);
		assertEquals(1, app.gomoku.wins[0]);
		// The server's end() adds 10 to the winner's score, and the app's cache picks this up from
		// a later row.
		waitFor("the new score", () -> ("" + (score + 10)).equals(((String[]) GameSession.playerCache.get(me))[2]));

		Harness.start(peer);
		// The server swaps the colours every round, so in round two seat 1 holds colour 2 and does
		// not move first.
		assertEquals(2, Harness.board().colors[0]);
		assertFalse(Harness.board().isMyTurn());
		peer.close();
	}
}
