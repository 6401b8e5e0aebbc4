/*
 * Manages the one game-server connection. connect opens a socket and starts a reader thread. The
 * thread splits the input into lines and parses each one's numeric code. dispatch sends the
 * table's codes to listener only. For the other codes it first updates the shared statics (items,
 * playerCache, seats, chat) and then calls Main.onMessage, so Main always reads data that is
 * already updated. Sending goes through synchronized sendText from any thread; a failed write, as
 * when no connection is open, only clears connected.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import main.Main;

/**
 * The connection to the game server and the session's shared data. Each message is one UTF-8 line,
 * CODE?k=v&k=v. A reader thread keeps the data below up to date and hands the table's codes (2006,
 * 2010-2020 but the start) to the game listener, the rest to Main.
 */
public class GameSession implements Runnable {
	public static Records records = new Records();
	/** user id -> String[12]: [0] id, [1] name, [2] score, [5] win rate %, [6] level, [7] status, [11] avatar. */
	public static Hashtable playerCache = new Hashtable();
	/** Chat lines not yet read. */
	public static Vector messages = new Vector();
	/** Every chat line of the session. */
	public static Vector chatLog = new Vector();
	public static String gameId = "1";
	public static String playerId = "1";
	/** 6 while watching a table, else 0. */
	public static int gameState = 0;
	/** True while connected. */
	public static boolean connected = false;
	public static GameListener listener = null;

	private static StreamConnection connection = null;
	private static OutputStream out = null;
	private StreamConnection own;
	private InputStream in;
	private Main app;

	private GameSession(StreamConnection own, InputStream in, Main app) {
		this.own = own;
		this.in = in;
		this.app = app;
	}

	/** Opens url (socket://host:port) and starts reading; connected stays false when it cannot be reached. */
	public static synchronized void connect(String url, Main app) {
		// The old connection is closed first, so at most one socket is open; its reader ends and,
		// seeing a different connection, leaves connected alone.
		close();
		try {
			connection = (StreamConnection) Connector.open(url);
			out = connection.openOutputStream();
			InputStream in = connection.openInputStream();
			connected = true;
			new Thread(new GameSession(connection, in, app)).start();
		} catch (Exception e) {
			close();
		}
	}

	public static synchronized void close() {
		connected = false;
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (IOException e) {
		}
		connection = null;
		out = null;
	}

	/** Writes one line; a line end at its end is optional. */
	public static synchronized void sendText(String line) {
		// Synchronized on the class, so lines sent from the UI and timer threads are written
		// whole, one after another.
		try {
			if (!line.endsWith("\n")) {
				line += "\n";
			}
			out.write(line.getBytes("UTF-8"));
			out.flush();
		} catch (Exception e) {
			connected = false;
		}
	}

	/** Writes name? followed by text, or else by params as k=v&k=v. */
	public static void sendData(String name, String text, Hashtable params) {
		// text takes precedence over params. Each pair ends with '&', so {m: "a=b"} is sent as
		// "1005?m=a%3Db&".
		StringBuffer line = new StringBuffer(name).append('?');
		if (text != null) {
			line.append(text);
		} else if (params != null) {
			for (Enumeration e = params.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				line.append(key).append('=').append(StringUtil.escape((String) params.get(key))).append('&');
			}
		}
		sendText(line.toString());
	}

	/** Leaving the table for the hall. */
	public static void setLeaving(boolean leaving) {
		if (leaving) {
			sendText("1006?");
		}
	}

	/** Asks to start a round. */
	public static void requestStart() {
		sendText("2011?");
	}

	public static void sendWinNotice() {
		sendText("2006?p=" + playerId);
	}

	public void run() {
		try {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				if (b != '\n') {
					line.write(b);
					continue;
				}
				// A line is decoded only when it is complete, so a multi-byte UTF-8 character is
				// never split.
				String text = new String(line.toByteArray(), "UTF-8");
				line.reset();
				int q = text.indexOf('?');
				// A line with no '?', or with '?' first, is skipped, as is a code that is not a
				// number. For example, "1005?n=a&m=hi" gives code 1005 and data "n=a&m=hi".
				if (q > 0) {
					try {
						dispatch(Integer.parseInt(text.substring(0, q)), text.substring(q + 1));
					} catch (NumberFormatException e) {
					}
				}
			}
		} catch (Exception e) {
		}
		// A reader of a connection already replaced by a newer one leaves the newer one alone.
		synchronized (GameSession.class) {
			if (connection == own) {
				connected = false;
			}
		}
	}

	private void dispatch(int code, String data) {
		// These codes return here and never reach Main; 2011 is excluded and so falls through to
		// Main, which starts the match.
		if (code == 2006 || (code >= 2010 && code <= 2020 && code != 2011)) {
			if (listener != null) {
				listener.onServerMessage(code, data);
			}
			return;
		}
		if (code == 1000) {
			Records.roomName = StringUtil.getParam(data, "r");
			// A new room starts with no items; the 1001 messages that follow fill the list again.
			Records.items = null;
		} else if (code == 1001) {
			Vector items = Records.items == null ? new Vector() : Records.items;
			items.addElement(new String[] { StringUtil.getParam(data, "i"), StringUtil.getParam(data, "t"),
					StringUtil.getParam(data, "x") });
			Records.items = items;
		} else if (code == 1003) {
			String[] row = new String[12];
			row[0] = StringUtil.getParam(data, "id");
			row[1] = StringUtil.getParam(data, "n");
			row[2] = StringUtil.getParam(data, "s");
			row[5] = StringUtil.getParam(data, "w");
			row[6] = StringUtil.getParam(data, "l");
			row[7] = StringUtil.getParam(data, "st");
			row[11] = StringUtil.getParam(data, "a");
			playerCache.put(row[0], row);
		} else if (code == 1004) {
			records.setPlayer(Integer.parseInt(StringUtil.getParam(data, "t")),
					Integer.parseInt(StringUtil.getParam(data, "p")), StringUtil.getParam(data, "u"));
		} else if (code == 1005) {
			String line = StringUtil.getParam(data, "n") + ": " + StringUtil.getParam(data, "m");
			chatLog.addElement(line);
			messages.addElement(line);
		}
		// Every code handled above, and any code not listed, ends in Main.onMessage.
		app.onMessage(code, data);
	}
}
