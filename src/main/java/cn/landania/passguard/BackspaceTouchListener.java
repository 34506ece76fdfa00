/*
 * Swaps the backspace image between its pressed and normal pictures when the board uses images. On
 * release or cancel it clears the board's repeating flag, which ends the BackspaceRepeater loop.
 */
package cn.landania.passguard;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

final class BackspaceTouchListener implements View.OnTouchListener {
	private PassGuardKeyBoard board = null;

	BackspaceTouchListener(PassGuardKeyBoard kb) {
		board = kb;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (board.useImages) {
				ImageView v = (ImageView) view;
				v.setImageDrawable(board.imageLoader.LoadScaledImage("backspace_press.png"));
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (board.useImages) {
				ImageView v = (ImageView) view;
				v.setImageDrawable(board.imageLoader.LoadScaledImage("backspace.png"));
			}

			// Stop the repeating delete.
			board.repeating = false;
			break;
		}

		// Returning false leaves the event unconsumed, so the view's other handlers still receive
		// it.
		return false;
	}

}
