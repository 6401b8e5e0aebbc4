/*
 * Starts one shared app and one server per JVM and gives the tests helpers around them. The
 * helpers connect the app to a port, poll a condition, press keys on whichever canvas is given,
 * read the live board, answer dialogs, seat the app opposite a Peer and start a round. A Peer is a
 * raw socket client whose reader thread queues every line. expect and silent then scan that queue
 * by prefix and drop the lines that don't match. All of this state is static and outlives each
 * test, so tests reset what they rely on.
 */
package unnamed;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.lang.reflect.Field;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;

import main.Main;
import server.StandInServer;

/**
 * Starts the stand-in server on a free port and the real MIDlet once per JVM in headless
 * MicroEmulator, connected to it. Peers are plain socket clients of the same server.
 */
public class Harness {
	/**
	 * Both are set on the first app() call and reused by every later test; app() is synchronized
	 * so concurrent callers don't start two of them.
	 */
	static StandInServer server;
	static Main app;

	static synchronized Main app() throws Exception {
		if (app == null) {
			// Port 0 lets the system pick a free port, which getPort() reads back.
			server = new StandInServer(0);
			new Thread(server).start();
			// With the system class loader the MIDlet's main.Main is the same class the tests use,
			// so Main.loadingPanel is readable right after.
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "main.Main" });
			app = Main.loadingPanel.app;
			// The start's own connection attempt (to the default address) ends first.
			Thread.sleep(1000);
			connectTo(server.getPort());
		}
		return app;
	}

	static void connectTo(int port) {
		// connect() is called after the address is stored under Main.SERVER_KEY; MenuTest shows
		// that the app connects to whatever is stored there.
		Records.saveRecord("socket://localhost:" + port, Main.SERVER_KEY);
		app.connect();
	}

	/**
	 * The port was free and its socket is closed again, so a connection to it is refused. This
	 * gives an offline address.
	 */
	static int closedPort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// The condition is polled every 20 ms for at most 250 rounds, about five seconds. It is
		// checked once more after the loop, so a condition that turns true during the last sleep
		// still passes.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		if (!condition.getAsBoolean()) {
			fail("timed out waiting for " + what);
		}
	}

	static void press(javax.microedition.lcdui.Canvas canvas, int action) {
		// keyPressed takes device key codes, so the game action is mapped first. Any canvas that
		// is not one of the first three is taken to be the SplashCanvas.
		int key = canvas.getKeyCode(action);
		if (canvas instanceof GomokuCanvas) {
			((GomokuCanvas) canvas).keyPressed(key);
		} else if (canvas instanceof LevelSelectCanvas) {
			((LevelSelectCanvas) canvas).keyPressed(key);
		} else if (canvas instanceof MessageCanvas) {
			((MessageCanvas) canvas).keyPressed(key);
		} else {
			((SplashCanvas) canvas).keyPressed(key);
		}
	}

	static BoardModel board() {
		try {
			// board is a private field of GomokuCanvas, so reflection is used to reach the
			// BoardModel behind app.gomoku.
			Field f = GomokuCanvas.class.getDeclaredField("board");
			f.setAccessible(true);
			return (BoardModel) f.get(app.gomoku);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Answers the confirm dialog on screen with its yes or its no Command. */
	static void answer(boolean yes) throws Exception {
		waitFor("a confirm dialog", () -> Main.display.getCurrent() instanceof Alert);
		Field f = Main.class.getDeclaredField("yesCommand");
		f.setAccessible(true);
		// Yes passes the app's own yesCommand; no passes a new CANCEL Command. Either one goes to
		// commandAction together with the Alert currently on screen.
		Command c = yes ? (Command) f.get(app) : new Command("否", Command.CANCEL, 1);
		app.commandAction(c, Main.display.getCurrent());
	}

	/** Leaves any table, then sits at table t, seat, with a peer in the other seat; returns the peer at the table. */
	static Peer seat(int t, int seat) throws Exception {
		Main app = app();
		// An earlier test may have left the app at a table. setLeaving(true) sends it back, and
		// the wait makes sure the hall is showing before sitting again.
		if (Main.currentScreen.equals("table")) {
			GameSession.setLeaving(true);
			waitFor("the hall", () -> Main.currentScreen.equals("hall"));
		}
		Peer peer = new Peer();
		// 3 - seat gives the peer the other seat, 1 for 2 and 2 for 1. Its 29 enters the table,
		// which the server grants only to a user who is seated.
		peer.sit(t, 3 - seat);
		peer.send("29?t=" + t);
		peer.expect("29?ok=1");
		app.startGame();
		LevelSelectCanvas._tableView = false;
		LevelSelectCanvas.selectedNumber = t;
		Layout.seatShown = seat;
		app.hall.sitDown();
		waitFor("the seat", () -> LevelSelectCanvas._tableView && Records.mode == 2);
		// UP in the hall after a seat is granted opens the table. State 0 means no round has
		// started yet.
		press(app.hall, javax.microedition.lcdui.Canvas.UP);
		waitFor("the table", () -> Main.currentScreen.equals("table") && app.gomoku.state == 0);
		return peer;
	}

	/** Both start a round at the table; seat 1 moves first in odd rounds. */
	static void start(Peer peer) throws Exception {
		// The server starts a round only after both seats have sent 2011. It then relays 2011 to
		// the whole table, and that relayed line is what the peer waits for.
		app.gomoku.commandAction(app.gomoku.startCommand, app.gomoku);
		peer.send("2011?");
		peer.expect("2011?");
		waitFor("the round", () -> app.gomoku.state == 1);
	}

	/** A plain socket client of the stand-in server. */
	static class Peer {
		final Socket socket;
		final OutputStream out;
		/**
		 * The reader thread fills this queue; next() takes lines off it, so each line is seen at
		 * most once.
		 */
		final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		String id;

		Peer() throws Exception {
			socket = new Socket("localhost", server.getPort());
			out = socket.getOutputStream();
			final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			new Thread(() -> {
				try {
					for (String line; (line = in.readLine()) != null;) {
						lines.add(line);
					}
				} catch (Exception e) {
				}
			}).start();
			// On connect the server sends a greeting, the items and then this user's 1003 row. The
			// id is read from that row after its five-character prefix.
			id = StringUtil.getParam(expect("1003?").substring(5), "id");
		}

		void sit(int t, int p) throws Exception {
			send("28?r=&t=" + t + "&p=" + p);
			expect("28?ok=1");
		}

		void send(String line) throws Exception {
			out.write((line + "\n").getBytes("UTF-8"));
			out.flush();
		}

		/** The next line that starts with prefix, skipping others. */
		String expect(String prefix) throws InterruptedException {
			String line = next(prefix, 5000);
			if (line == null) {
				fail("no line " + prefix);
			}
			return line;
		}

		/** True when no line starting with prefix comes within half a second. */
		boolean silent(String prefix) throws InterruptedException {
			return next(prefix, 500) == null;
		}

		/** The first line starting with prefix within ms, skipping others; null when none comes. */
		private String next(String prefix, long ms) throws InterruptedException {
			long end = System.currentTimeMillis() + ms;
			while (System.currentTimeMillis() < end) {
				// Each poll waits only for the time left, so lines that don't match use up the
				// budget and the call never runs past ms; the skipped lines are lost.
				String line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
				if (line != null && line.startsWith(prefix)) {
					return line;
				}
			}
			return null;
		}

		void close() throws Exception {
			socket.close();
		}
	}
}
