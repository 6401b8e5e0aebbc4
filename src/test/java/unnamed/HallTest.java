/*
 * Checks the hall against the server. The app keeps GameSession.records in step as seats are taken
 * and freed, and Records.findSlot searches for a free seat. The star key jumps to a typed table
 * number, and sitting down is checked both when the server grants the seat and when it refuses.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.Harness.waitFor;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import main.Main;
import unnamed.Harness.Peer;

public class HallTest {
	@Test
	public void theTableListComesFromTheServer() throws Exception {
		Main app = Harness.app();
		Peer peer = new Peer();
		peer.sit(3, 1);
		app.reloadTables();
		waitFor("table 3 seat 1", () -> peer.id.equals(GameSession.records.getPlayer(3, 1)[0]));
		assertEquals("", GameSession.records.getPlayer(3, 2)[0]);
		// Closing the socket makes the server free the seat and broadcast a 1004 with an empty u,
		// which the app stores as an empty name.
		peer.close();
		waitFor("seat 1 free", () -> "".equals(GameSession.records.getPlayer(3, 1)[0]));
	}

	@Test
	public void findSlotFindsTheFirstFreeSeat() {
		Records records = new Records();
		records.setPlayer(49, 1, "a");
		// Table 49 seat 1 is taken, so the search starting at 49 finds seat 2 of the same table.
		assertArrayEquals(new int[] { 49, 2 }, records.findSlot(49, 50, 1));
		records.setPlayer(49, 2, "b");
		records.setPlayer(50, 1, "c");
		records.setPlayer(50, 2, "d");
		// With tables 49 and 50 full, the search wraps around to table 1, seat 1.
		assertArrayEquals(new int[] { 1, 1 }, records.findSlot(49, 50, 1));
		// A start of 0 with a third argument of 7 gives table 7, seat 1.
		assertArrayEquals(new int[] { 7, 1 }, records.findSlot(0, 50, 7));
		for (int t = 1; t <= 50; t++) {
			records.setPlayer(t, 1, "x");
			records.setPlayer(t, 2, "y");
		}
		// When every seat of all 50 tables is taken, the result is {0, 0}.
		assertArrayEquals(new int[] { 0, 0 }, records.findSlot(5, 50, 1));
	}

	@Test
	public void theStarKeyJumpsUpToATableInView() throws Exception {
		Main app = Harness.app();
		app.startGame();
		LevelSelectCanvas._tableView = false;
		LevelSelectCanvas.currentPage = 7;
		// The star key reads its number from the shared input field, so the text is set before the
		// key is pressed.
		Main._inputText.setString("25");
		app.hall.keyPressed(Canvas.KEY_STAR);
		assertEquals(25, LevelSelectCanvas.selectedNumber);
		// 25 ends row 5 of the 5-column grid; the view then starts at that row.
		assertEquals(5, LevelSelectCanvas.currentPage);
	}

	@Test
	public void sittingDownTakesTheSeatAndSavesTheTable() throws Exception {
		Main app = Harness.app();
		Peer peer = new Peer();
		app.startGame();
		LevelSelectCanvas._tableView = false;
		LevelSelectCanvas.selectedNumber = 5;
		Layout.seatShown = 2;
		// sitDown asks for the selected table and for seat Layout.seatShown. The server's answer
		// includes a 1004 broadcast to every user, so the peer sees the app's id in u.
		app.hall.sitDown();
		String line = peer.expect("1004?t=5&p=2&u=");
		waitFor("the seat", () -> LevelSelectCanvas._tableView);
		assertEquals(2, Records.mode);
		assertEquals("2", Records.mySeat);
		assertEquals("5", Records.loadRecord(Records.dataKey));
		// The params start after the five characters of "1004?", and the app's record for table 5,
		// seat 2 must hold that same id.
		assertEquals(StringUtil.getParam(line.substring(5), "u"), GameSession.records.getPlayer(5, 2)[0]);
		peer.close();
	}

	@Test
	public void aTakenSeatIsRefused() throws Exception {
		Main app = Harness.app();
		Peer peer = new Peer();
		peer.sit(6, 1);
		app.startGame();
		LevelSelectCanvas._tableView = false;
		LevelSelectCanvas.selectedNumber = 6;
		Layout.seatShown = 1;
		// The stored table is read before the attempt, so the test can show that a refused seat
		// leaves it unchanged.
		String saved = Records.loadRecord(Records.dataKey);
		app.hall.sitDown();
		// The server answers a taken seat with 28?ok=0 and a message, which the app puts on screen
		// as an Alert.
		waitFor("the refusal", () -> Main.display.getCurrent() instanceof javax.microedition.lcdui.Alert);
		assertFalse(LevelSelectCanvas._tableView);
		assertEquals(saved, Records.loadRecord(Records.dataKey));
		assertEquals(peer.id, GameSession.records.getPlayer(6, 1)[0]);
		peer.close();
	}
}
