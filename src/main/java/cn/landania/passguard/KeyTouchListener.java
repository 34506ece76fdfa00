/*
 * Shows a magnified tip for a single-character key while it is pressed and blanks the key's own
 * label meanwhile. The key's tag holds its label. The space key, multi-character labels and a
 * board with tipsDisabled are skipped. The tip is removed and the label restored on release, or
 * when a move leaves the key's visible bounds.
 */
package cn.landania.passguard;

import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

final class KeyTouchListener implements View.OnTouchListener {
	private PassGuardKeyBoard board = null;

	KeyTouchListener(PassGuardKeyBoard kb) {
		board = kb;
	}

	public final boolean onTouch(android.view.View v, MotionEvent event) {
      Log.i("keyboard_dev", "touch");
		String label = (String) v.getTag();
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			int[] location = new int[2];
			v.getLocationOnScreen(location);
			int w = v.getWidth();
			int h = v.getHeight();
			// The tip is twice the key's size; for example, a 40x60 key gives an 80x120 tip. It is
			// placed at the key's horizontal centre and half a key height above its top on screen.
			w <<= 1;
			h <<= 1;

			if(!board.tipsDisabled && label.length() == 1 && label.compareTo(" ") != 0){
				Button key = (Button) v;
				key.setText("");
				// The tip is added only when the doubled width is less than the doubled height,
				// that is, for keys taller than they are wide.
				if(w < h){
					board.addTip(label,location[0] + v.getWidth()/2,location[1] - v.getHeight()/2,w,h);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if(!board.tipsDisabled && label.length() == 1 && label.compareTo(" ") != 0){
				board.removeTip(label);
				((Button)v).setText(((String)v.getTag()));
			}
			break;
		case MotionEvent.ACTION_MOVE:
			Rect rect = new Rect();
			v.getGlobalVisibleRect(rect);
			int x =(int)event.getRawX();
			int y =(int)event.getRawY();
			int[] position = new int[2];
			v.getLocationOnScreen(position);
			int left = position[0];
			int top = position[1];
			// Finger left the key: hide the tip and restore the label.
			if(x < left || x > (left + rect.right - rect.left) || y < top || y > (top + rect.bottom - rect.top)){
				if(!board.tipsDisabled && label.length() == 1 && label.compareTo(" ") != 0){
					board.removeTip(label);
					((Button)v).setText(((String)v.getTag()));
				}
			}
			break;
		}

		return false;
	}

}
