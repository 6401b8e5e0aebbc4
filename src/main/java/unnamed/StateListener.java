/*
 * Receives the answer to a confirm dialog.
 */
package unnamed;

/** Receives the answer to a confirm dialog, named by the tag it was shown with. */
public interface StateListener {
	void handleReply(String tag, boolean accepted);
}
