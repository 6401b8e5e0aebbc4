/*
 * Sends a chat line from a peer seated at the app's table and waits for it to reach
 * GameSession.messages, then opens chat and finds it in MessageCanvas.text with its emoticon code.
 * It also sends a picker emoticon back through the server and checks the player list for the
 * table's two seats.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.waitFor;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import main.Main;
import unnamed.Harness.Peer;

public class ChatTest {
	@Test
	public void chatLinesReachTheTableWithTheirEmoticons() throws Exception {
		Peer peer = Harness.seat(30, 1);
		Main app = Harness.app;
		// The app and its statics live for the whole JVM, so the queue is cleared first and the
		// size check counts only this line.
		GameSession.messages.removeAllElements();
		peer.send("1005?m=" + StringUtil.escape("你好&+:)"));
		waitFor("the line", () -> GameSession.messages.size() == 1);
		app.openChat();
		assertEquals(0, GameSession.messages.size());
		String line = peer.id + ": 你好&+:)";
		assertTrue(MessageCanvas.text.contains(line));
		// This is the index of the '+': the line ends in "+:)", so start plus length minus 3 lands
		// on it, and the two characters after it, ":)", give emoticon 1.
		int plus = MessageCanvas.text.indexOf(line) + line.length() - 3;
		assertEquals(1, MessageCanvas.emoticonIndex(MessageCanvas.text.substring(plus + 1, plus + 3)));
		// Digits after a '+' are plain text, not a code.
		assertEquals(-1, MessageCanvas.emoticonIndex("12"));

		MessageCanvas.pickerMode = true;
		app.messageBox.cursor = 2;
		Harness.press(app.messageBox, Canvas.FIRE);
		String me = GameSession.records.getPlayer(30, 1)[0];
		// The server's 1005 reply replaces the sender with n set to the app's id, which is the
		// seat-1 name, and relays it to everyone at the table, the peer included.
		assertEquals("1005?n=" + me + "&m=+:[", peer.expect("1005?n=" + me));
		peer.close();
	}

	@Test
	public void thePlayerListShowsTheTablesSeats() throws Exception {
		Peer peer = Harness.seat(31, 2);
		Harness.app.openPlayerList();
		String me = GameSession.records.getPlayer(31, 2)[0];
		// The peer took seat 1 because the app took seat 2; its score is 0, and the server's row
		// gives level 1 plus score / 100, which is 1.
		assertTrue(MessageCanvas.text.startsWith(peer.id + " 1级 "));
		assertTrue(MessageCanvas.text.contains(me + " "));
		assertEquals("玩家情况", MessageCanvas.title);
		peer.close();
	}
}
