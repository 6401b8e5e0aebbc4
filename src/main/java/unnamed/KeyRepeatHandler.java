/*
 * Holds one action at a time. onPress starts a thread for a new action, which waits half a second
 * and then presses the key on the canvas every 100 ms. onRelease of the same action clears held,
 * which ends the loop.
 */
package unnamed;

/**
 * Repeats a held game action on the table screen where the platform gives no repeat events: after
 * half a second the key is pressed again every 100 ms until it is released.
 */
public class KeyRepeatHandler implements Runnable {
	private GomokuCanvas canvas;
	private int held = 0;

	public KeyRepeatHandler(GomokuCanvas canvas) {
		this.canvas = canvas;
	}

	public synchronized void onPress(int action) {
		// The repeated press comes back here too; it must not start another thread.
		if (action == 0 || action == held) {
			return;
		}
		held = action;
		new Thread(this).start();
	}

	public synchronized void onRelease(int action) {
		if (action == held) {
			held = 0;
		}
	}

	public void run() {
		int action = held;
		try {
			Thread.sleep(500);
			// The loop also ends when another action is pressed, because that press replaces held
			// and its own thread takes over.
			while (held == action) {
				canvas.keyPressed(canvas.getKeyCode(action));
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
		}
	}
}
