/*
 * Checks watching a table where the app holds no seat. Two peers take both seats and enter the
 * table. When started is true they begin a round whose first move is (7, 7), and then the app
 * watches from the hall. The tests check that the watcher's board follows relayed moves and
 * results, that its requests reach no player, and that it runs no move countdown.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.waitFor;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import main.Main;
import unnamed.Harness.Peer;

public class WatchTest {
	/** Two peers sit at table t and, when started, start a round where the first moves at (7, 7); then the app watches. */
	private Peer[] watch(int t, boolean started) throws Exception {
		Main app = Harness.app();
		Peer[] peers = { new Peer(), new Peer() };
		for (int p = 1; p <= 2; p++) {
			peers[p - 1].sit(t, p);
			peers[p - 1].send("29?t=" + t);
			if (started) {
				peers[p - 1].send("2011?");
			}
		}
		if (started) {
			// These waits make sure the round has started and the move has been relayed before the
			// app watches, so the table state it receives already holds the stone.
			peers[0].expect("2011?");
			peers[0].send("2014?x=7&y=7&");
			peers[1].expect("2014?");
		}
		// watchTable is reached from the hall, so any table left open by an earlier test is left
		// first.
		if (Main.currentScreen.equals("table")) {
			GameSession.setLeaving(true);
			waitFor("the hall", () -> Main.currentScreen.equals("hall"));
		}
		app.startGame();
		LevelSelectCanvas.selectedNumber = t;
		Layout.seatShown = 1;
		app.hall.watchTable();
		waitFor("the table", () -> Main.currentScreen.equals("table") && app.gomoku.state == (started ? 1 : 0));
		return peers;
	}

	@Test
	public void aWatcherFollowsTheRound() throws Exception {
		Peer[] peers = watch(20, true);
		GomokuCanvas table = Harness.app.gomoku;
		assertEquals(6, GameSession.gameState);
		assertEquals(1, Harness.board().getCells()[7][7]);
		assertEquals(3, table.commands.size());
		peers[1].send("2014?x=8&y=8&");
		waitFor("the second move", () -> Harness.board().getCells()[8][8] == 2);
		// lastX follows the most recent relayed move.
		assertEquals(8, table.lastX);
		peers[0].send("2006?p=1");
		waitFor("the result", () -> table.state == 3 && table.playerWon[0] && !table.playerWon[1]);
		table.commandAction(table.exitCommand, table);
		waitFor("the hall", () -> Main.currentScreen.equals("hall"));
		peers[0].close();
		peers[1].close();
	}

	@Test
	public void aWatchersRequestsAreNotRelayed() throws Exception {
		Peer[] peers = watch(21, true);
		GomokuCanvas table = Harness.app.gomoku;
		table.cursorX = 0;
		table.cursorY = 0;
		Harness.press(table, Canvas.FIRE);
		// The server drops table codes from a user who is not seated at that table. So neither
		// these raw lines nor the app's FIRE reach a peer, and no stone is placed.
		GameSession.sendText("2020?");
		GameSession.sendText("2014?x=1&y=1&");
		for (int p = 0; p < 2; p++) {
			// silent waits half a second for any line starting with "20".
			assertTrue(peers[p].silent("20"));
		}
		assertEquals(0, Harness.board().getCells()[0][0]);
		peers[0].close();
		peers[1].close();
	}

	@Test
	public void aWatcherRunsNoMoveCountdown() throws Exception {
		Peer[] peers = watch(22, false);
		GomokuCanvas table = Harness.app.gomoku;
		// The round starts here, after the app is already watching, so the countdown check covers
		// a round that began in view.
		peers[0].send("2011?");
		peers[1].send("2011?");
		waitFor("the round", () -> table.state == 1);
		peers[0].send("2014?x=7&y=7&");
		waitFor("the move", () -> Harness.board().getCells()[7][7] == 1);
		assertEquals(-1, table.moveTimer);
		peers[0].close();
		peers[1].close();
	}
}
