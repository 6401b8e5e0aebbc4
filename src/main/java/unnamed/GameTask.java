/*
 * Wraps a listener call as a TimerTask, so a timer can deliver a tick or a delayed send on the
 * timer's own thread.
 */
package unnamed;

import java.util.Hashtable;
import java.util.TimerTask;

/** A timer task that hands its type, status and data to a GameListener when it runs. */
public class GameTask extends TimerTask {
	/**
	 * The type values handed to onTaskEvent.
	 */
	public static final int TICK = 0;
	public static final int SEND = 1;

	private GameListener listener;
	private int type;
	private String status;
	private Hashtable data;

	public GameTask(GameListener listener, int type, String status, Hashtable data) {
		this.listener = listener;
		this.type = type;
		this.status = status;
		this.data = data;
	}

	public void run() {
		listener.onTaskEvent(type, status, data);
	}
}
