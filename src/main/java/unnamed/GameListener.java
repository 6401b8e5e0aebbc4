/*
 * Lets the reader thread and the timer tasks hand table events to one receiver.
 */
package unnamed;

import java.util.Hashtable;

/** Receives the table's server messages and the ticks and sends of its GameTasks. */
public interface GameListener {
	void onServerMessage(int action, String data);

	void onTaskEvent(int action, String status, Hashtable data);
}
