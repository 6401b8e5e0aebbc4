/*
 * Checks requests made during a round: timeout, take-back, draw, conceding and leaving. Each test
 * uses its own table, 12 to 16, so the server's table state starts fresh. round() seats the app in
 * seat 1 opposite a peer and starts the round. moveEach() trades one move each, and assertLost
 * checks the line the peer gets and the app's finished state, 3.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.Harness.waitFor;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import main.Main;
import unnamed.Harness.Peer;

public class RequestTest {
	/** Seated at table t, seat 1, a round started and one move each played; the app is to move. */
	private Peer round(int t, boolean moves) throws Exception {
		Peer peer = Harness.seat(t, 1);
		Harness.start(peer);
		if (moves) {
			moveEach(peer);
		}
		return peer;
	}

	/** The app plays (7, 7), the peer (8, 8). */
	private void moveEach(Peer peer) throws Exception {
		// In a fresh table's first round the server gives the first move to seat 1, so the app
		// moves first; the peer's reply hands the turn back.
		Harness.app.gomoku.cursorX = 7;
		Harness.app.gomoku.cursorY = 7;
		Harness.press(Harness.app.gomoku, Canvas.FIRE);
		peer.expect("2014?x=7&y=7&");
		peer.send("2014?x=8&y=8&");
		waitFor("the other move", () -> Harness.board().isMyTurn());
	}

	/** The peer gets line, the app shows the round lost with label and counts the peer's win. */
	private void assertLost(Peer peer, String line, String label) throws Exception {
		peer.expect(line);
		GomokuCanvas table = Harness.app.gomoku;
		assertEquals(3, table.state);
		assertEquals(label, table.statusText);
		// Index 1 is the other seat's tally, here the peer in seat 2.
		assertEquals(1, table.wins[1]);
		peer.close();
	}

	private static String alertText() {
		return Main.display.getCurrent() instanceof Alert ? ((Alert) Main.display.getCurrent()).getString() : "";
	}

	@Test
	public void runningOutOfTimeLoses() throws Exception {
		Peer peer = round(12, false);
		GomokuCanvas table = Harness.app.gomoku;
		// A timer of 1 runs out on its next tick. The app then sends 2015 with its own seat, which
		// the server counts as a win for the other seat.
		table.moveTimer = 1;
		assertLost(peer, "2015?p=1", "落子超时！你输了！");
	}

	@Test
	public void takeBackAcceptedUndoesTwoMovesAndRefusedKeepsThem() throws Exception {
		Peer peer = round(13, true);
		GomokuCanvas table = Harness.app.gomoku;
		// The server relays 2016 to the other seat only while a round is on. awaitingReply stays
		// set until the 2017 answer arrives.
		table.commandAction(table.regretCommand, table);
		peer.expect("2016?");
		assertEquals(true, table.awaitingReply);
		// Sending r=1 accepts the take-back. The server cuts the last eight characters, two moves,
		// from its move string and sends a new 2010 to the table, which rebuilds the board without
		// (7, 7) and (8, 8).
		peer.send("2017?r=1");
		waitFor("the board back two moves", () -> Harness.board().getCells()[7][7] == 0 && Harness.board().getCells()[8][8] == 0);
		waitFor("the notice", () -> alertText().equals("悔棋到上一步"));
		assertFalse(table.awaitingReply);

		// The notice Alert took over the display, so the table is put back before the next moves.
		Main.display.setCurrent(table);
		moveEach(peer);
		table.commandAction(table.regretCommand, table);
		peer.expect("2016?");
		// Sending r=0 refuses; the server only relays it, so both stones stay.
		peer.send("2017?r=0");
		waitFor("the refusal", () -> alertText().equals("对方拒绝悔棋"));
		assertEquals(1, Harness.board().getCells()[7][7]);
		assertEquals(2, Harness.board().getCells()[8][8]);
		peer.close();
	}

	@Test
	public void anAcceptedDrawEndsTheRoundOnBothSides() throws Exception {
		Peer peer = round(14, true);
		GomokuCanvas table = Harness.app.gomoku;
		int games = table.gamesPlayed;
		// The peer offers a draw. Answering yes sends 2019 with r=1; the server then ends the
		// round with no winner and relays the line to the whole table.
		peer.send("2020?");
		Harness.answer(true);
		peer.expect("2019?r=1");
		waitFor("the draw", () -> table.state == 3 && table.gamesPlayed == games + 1);
		// A draw adds one game but marks neither side as the winner.
		assertFalse(table.playerWon[0] || table.playerWon[1]);
		peer.close();
	}

	@Test
	public void concedingLoses() throws Exception {
		Peer peer = round(15, true);
		GomokuCanvas table = Harness.app.gomoku;
		table.commandAction(table.concedeCommand, table);
		assertLost(peer, "2018?p=1", "自动认输！");
	}

	@Test
	public void leavingDuringARoundGivesTheOtherTheWin() throws Exception {
		Peer peer = round(16, true);
		GomokuCanvas table = Harness.app.gomoku;
		// Leaving during a round asks for confirmation. After yes the app sends 2006 naming seat 2
		// as winner, and the server's 1004 frees seat 1 when the app leaves.
		table.commandAction(table.exitCommand, table);
		Harness.answer(true);
		peer.expect("2006?p=2");
		peer.expect("1004?t=16&p=1&u=");
		waitFor("the hall", () -> Main.currentScreen.equals("hall"));
		assertEquals(0, Records.mode);
		peer.close();
	}
}
