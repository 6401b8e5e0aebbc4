/*
 * Checks the cover menu and the online start. While the stored address points at a closed port, no
 * items arrive and the menu stays on the cover. Once it points at the server, Records.items fills,
 * the menu reaches the hall, and help lists each item.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.press;
import static unnamed.Harness.waitFor;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import main.Main;

public class MenuTest {
	@Test
	public void theMenuUnlocksWhenTheServersItemsArrive() throws Exception {
		Main app = Harness.app();
		Harness.connectTo(Harness.closedPort());
		Main.loadingPanel.showMenu();
		SplashCanvas.selected = 4;
		// From item 4, DOWN wraps the selection around to 0.
		press(Main.loadingPanel, Canvas.DOWN);
		assertEquals(0, SplashCanvas.selected);
		press(Main.loadingPanel, Canvas.FIRE);
		// With no items loaded, FIRE on the first entry leaves the app on the cover.
		assertNull(Records.items);
		assertEquals("cover", Main.currentScreen);

		Harness.connectTo(Harness.server.getPort());
		waitFor("the items", () -> Records.items != null);
		press(Main.loadingPanel, Canvas.FIRE);
		assertEquals("hall", Main.currentScreen);
		app.showHome();
	}

	@Test
	public void helpIsTheItemsTitlesAndTexts() throws Exception {
		Main app = Harness.app();
		waitFor("the items", () -> Records.items != null);
		app.showRules();
		assertEquals("帮助", MessageCanvas.title);
		for (int i = 0; i < Records.items.size(); i++) {
			String[] item = (String[]) Records.items.elementAt(i);
			// Each item's title and text, at indices 1 and 2, must appear joined by a full-width
			// colon.
			assertTrue(MessageCanvas.text.contains(item[1] + "：" + item[2]));
		}
	}

	@Test
	public void onlineConnectsToTheStoredAddress() throws Exception {
		Main app = Harness.app();
		Records.saveRecord("socket://localhost:" + Harness.closedPort(), Main.SERVER_KEY);
		app.showOnline();
		// A refused connection leaves nothing to poll for, so a fixed wait is used.
		Thread.sleep(1500);
		assertNull(Records.items);
		assertFalse(GameSession.connected);

		Records.saveRecord("socket://localhost:" + Harness.server.getPort(), Main.SERVER_KEY);
		// Cleared so that the wait below only passes once this new connection has made the menu
		// ready again.
		SplashCanvas.menuReady = false;
		app.showOnline();
		waitFor("the items and the menu", () -> Records.items != null && GameSession.connected && SplashCanvas.menuReady);
	}
}
