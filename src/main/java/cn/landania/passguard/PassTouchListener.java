/*
 * Takes touches on a container view and replays them as synthetic down and up events on the key
 * that the board finds under the raw screen point. The pressed key is remembered in pressedView.
 * Lifting the finger, or a move whose view tag differs from the one saved at press, sends the up
 * event and resets the tracking.
 */
package cn.landania.passguard;

import android.graphics.Point;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

final class PassTouchListener implements View.OnTouchListener {
	private PassGuardKeyBoard board = null;
	private String lastTag = null;
	private View pressedView = null;

	PassTouchListener(PassGuardKeyBoard kb) {
		board = kb;
		lastTag = "";
		pressedView = null;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		Log.i("passguard","nc onTouch");
		String newTag = (String)view.getTag();

		int rawx = (int)event.getRawX();
		int rawy = (int)event.getRawY();

		Point point = new Point(rawx,rawy);

		// Forward the touch to the key under the finger.
		View downview = board.getKeyView(point,view);


		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			if(downview != null){
				lastTag = newTag;
				pressedView = downview;
				// The synthetic coordinates are the key's left and top within its parent plus 5,
				// and the meta state is 0.
				downview.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),MotionEvent.ACTION_DOWN, downview.getLeft()+5, downview.getTop()+5, 0));
			}

			break;

		case MotionEvent.ACTION_MOVE:
			// Tags are compared by reference here, not by their content.
			if(lastTag != newTag){
				if(pressedView != null){
					pressedView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),MotionEvent.ACTION_UP, pressedView.getLeft()+5, pressedView.getTop()+5, 0));
					pressedView = null;
					lastTag = "";
				}

			}

			break;
		case MotionEvent.ACTION_UP:

			if(pressedView != null){
				pressedView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),MotionEvent.ACTION_UP, pressedView.getLeft()+5, pressedView.getTop()+5, 0));
				pressedView = null;
				lastTag = "";
			}

			break;
		}

		// Returning true consumes every event, so this view keeps receiving the rest of the
		// gesture.
		return true;
	}

}
