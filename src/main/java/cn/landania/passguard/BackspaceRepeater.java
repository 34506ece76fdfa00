package cn.landania.passguard;

/**
 * Polls the board's repeating flag every 100 ms; the loop ends once the touch listener clears that
 * flag.
 */
final class BackspaceRepeater extends Thread {
	KeyboardHolder owner = null;
	
	BackspaceRepeater(KeyboardHolder o) {
		owner = o;
	}

	public final void run() {
		try {
			// Keep deleting on the UI thread while the backspace key is held down.
			while (owner.board.repeating) {
				// Deletion must run on the UI thread, so each tick posts a task instead of editing
				// here.
				owner.board.handler.post(new BackspaceRepeatTask(this));

				sleep(100);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
