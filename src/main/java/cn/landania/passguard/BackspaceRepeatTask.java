/*
 * One repeat tick of held backspace: calls the board's shock when enabled, then the callback's
 * backsapce.
 */
package cn.landania.passguard;

final class BackspaceRepeatTask implements Runnable {

	private BackspaceRepeater thread = null;

	BackspaceRepeatTask(BackspaceRepeater t) {
		thread = t;
	}

	@Override
	public final void run() {
		if (thread.owner.board.shockEnabled) {
			thread.owner.board.shock();
		}

		thread.owner.board.callBack.backsapce();
	}
}
