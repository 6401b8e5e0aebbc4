/*
 * The static fields hold session state and read and write RMS values, one store per key with a
 * single record. A Records instance tracks the hall's 50 two-seat tables. setPlayer keeps seats
 * current from the server, findSlot searches them, and the draw methods show them with
 * SpritePainter. Seat values are never null: the constructor fills every seat with "", and
 * setPlayer turns null into "".
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The statics hold the server's items, the room, the seat taken and the stored records (RMS). An
 * instance is the hall's table list: 50 tables of two seats, each seat holding a user id or "".
 */
public class Records {
	/** String[]{id, title, text} per item; null until the server's first item arrives. */
	public static Vector items = null;
	public static int index = 0;
	public static boolean running = false;
	/** 2 once the server has given a seat. */
	public static int mode = 0;
	/** The seat given, "1" or "2". */
	public static String mySeat = "1";
	public static String roomName = "";
	public static String dataKey = "table";

	/** The hall's table icon, three frames: no, one or two seats taken. */
	public static final int TABLE_ICON = 3;

	/**
	 * Sized 51 x 3 so that table numbers 1..50 and seats 1..2 index the array directly; row 0 and
	 * column 0 are unused.
	 */
	private String[][] seats = new String[51][3];

	public Records() {
		for (int t = 1; t <= 50; t++) {
			seats[t][1] = "";
			seats[t][2] = "";
		}
	}

	public static void saveRecord(String value, String key) {
		try {
			RecordStore store = RecordStore.openRecordStore(key, true);
			byte[] data = value.getBytes("UTF-8");
			// A store holds one record: the first save adds it, and later saves overwrite record
			// 1.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/** The value saved under key, or null. */
	public static String loadRecord(String key) {
		try {
			// The store is created when missing, so a key never saved gives null rather than an
			// exception.
			RecordStore store = RecordStore.openRecordStore(key, true);
			String value = null;
			if (store.getNumRecords() > 0) {
				value = new String(store.getRecord(1), "UTF-8");
			}
			store.closeRecordStore();
			return value;
		} catch (Exception e) {
			return null;
		}
	}

	/** String[]{user id} of the seat, "" when free; null off the list. */
	public String[] getPlayer(int table, int seat) {
		if (table < 1 || table > 50 || seat < 1 || seat > 2) {
			return null;
		}
		return new String[] { seats[table][seat] };
	}

	public void setPlayer(int table, int seat, String id) {
		// getPlayer returns null outside the list, so writes outside tables 1..50 and seats 1..2
		// are ignored.
		if (getPlayer(table, seat) != null) {
			seats[table][seat] = id == null ? "" : id;
		}
	}

	private int taken(int table) {
		return (seats[table][1].equals("") ? 0 : 1) + (seats[table][2].equals("") ? 0 : 1);
	}

	/**
	 * {table, seat} of the first table from n on (past count it wraps to 1) with a free seat. A
	 * number outside 1..count searches from current; {0, 0} when no seat is free.
	 */
	public int[] findSlot(int n, int count, int current) {
		if (n < 1 || n > count) {
			n = current;
		}
		for (int i = 0; i < count; i++) {
			// Tables are taken in a wrapping order: with n = 49 and count = 50, i = 0, 1, 2 gives
			// tables 49, 50, 1. Seat 1 is tried before seat 2.
			int t = (n - 1 + i) % count + 1;
			for (int seat = 1; seat <= 2; seat++) {
				if (seats[t][seat].equals("")) {
					return new int[] { t, seat };
				}
			}
		}
		return new int[] { 0, 0 };
	}

	/** Table label's icon, its frame the number of seats taken. */
	public void drawTableIcon(Graphics g, String label, int x, int y, int anchor) {
		SpritePainter.drawSprite(g, TABLE_ICON, taken(Integer.parseInt(label)), x, y, anchor);
	}

	/** The chosen table big: the icon between its two seats, seat Layout.seatShown marked. */
	public void drawTableSeats(Graphics g, String label, int x, int y, int anchor) {
		int table = Integer.parseInt(label);
		drawTableIcon(g, label, x, y, anchor);
		for (int seat = 1; seat <= 2; seat++) {
			// Seat 1 sits 24 pixels left of the icon, and seat 2 sits cellWidth + 8 to the right,
			// which is x + 26 with the default width. A free seat is outlined and a taken seat is
			// filled.
			int sx = seat == 1 ? x - 24 : x + Layout.cellWidth + 8;
			g.setColor(0, 0, 0);
			if (seats[table][seat].equals("")) {
				g.drawRect(sx, y, 16, Layout.cellHeight);
			} else {
				g.fillRect(sx, y, 16, Layout.cellHeight);
			}
			if (seat == Layout.seatShown) {
				g.setColor(255, 0, 0);
				g.drawRect(sx - 2, y - 2, 20, Layout.cellHeight + 4);
			}
		}
		g.setColor(0, 0, 0);
	}

	public void nextSeat() {
		Layout.seatShown = 2;
	}

	public void previousSeat() {
		Layout.seatShown = 1;
	}
}
