/*
 * Builds the keyboard's views once, in the constructor, and sends each key press to the
 * PassGuardEdit it was made for through that field's PassGuardCallBack methods. Character keys go
 * through onKey, which checks the field's input regex and max length before addText. The backspace
 * image deletes on click; a long press sets repeating and starts a BackspaceRepeater. The view
 * starts GONE, and the field's focus and touch events call show and hide; hide also clears
 * repeating. The tip popup, created lazily in addTip, is shared by every key and shows one label
 * at a time.
 */
package cn.landania.passguard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * The keyboard of a PassGuardEdit: rows of keys (Buttons tagged with their label) and a backspace
 * key, shown under the field. Each row is as many keys wide as the longest row.
 */
final class PassGuardKeyBoard {
	private static final String[] NUMBER_ROWS = { "123456", "7890" };
	private static final String[] LETTER_ROWS = { "1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm" };

	PassGuardEdit editText = null;
	PassGuardCallBack callBack = null;
	/**
	 * Bound to the main looper, so anything posted to it runs on the UI thread whichever thread
	 * posts it.
	 */
	Handler handler = new Handler(Looper.getMainLooper());
	ImageLoader imageLoader = null;
	boolean useImages = true;
	boolean shockEnabled = false;
	boolean tipsDisabled = true;
	/**
	 * Set by a backspace long press and cleared by hide; volatile so a value written on one thread
	 * is visible to others that read it.
	 */
	volatile boolean repeating = false;
	LinearLayout view = null;
	/**
	 * Created by the first addTip and reused for every later tip.
	 */
	PopupWindow tip = null;

	/**
	 * The rows are fixed here by numberPad, so the field's setters must run before this. The field
	 * sets shockEnabled and tipsDisabled right after construction.
	 */
	PassGuardKeyBoard(PassGuardEdit edit, boolean numberPad) {
		editText = edit;
		callBack = edit;
		Context context = edit.getContext();
		imageLoader = new ImageLoader(context);
		view = new LinearLayout(context);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setBackgroundColor(Color.LTGRAY);
		view.setTag("keys");
		view.setOnTouchListener(new PassTouchListener(this));
		// Hidden until show puts it into the field's parent.
		view.setVisibility(View.GONE);

		String[] rows = numberPad ? NUMBER_ROWS : LETTER_ROWS;
		// Converts 64 dp per row to pixels for this screen; at density 2 each row is 128 px tall.
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64,
				context.getResources().getDisplayMetrics());
		KeyTouchListener keyTouch = new KeyTouchListener(this);
		LinearLayout row = null;
		for (String keys : rows) {
			row = new LinearLayout(context);
			// Every row shares the first row's weight sum, so keys keep one width everywhere. The
			// number pad's last row holds 7890 plus backspace, 5 of 6 units. The letter pad's last
			// row holds 7 letters plus backspace, 8 of 10 units.
			row.setWeightSum(rows[0].length());
			view.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
			for (int i = 0; i < keys.length(); i++) {
				// Captured by the click listener below; the same one-character label is also the
				// key's tag and text.
				final String label = keys.substring(i, i + 1);
				Button key = new Button(context);
				key.setTag(label);
				key.setText(label);
				key.setAllCaps(false);
				// Both minimum widths are cleared so a Button's default minimum can't push a
				// ten-key row past the screen width.
				key.setMinWidth(0);
				key.setMinimumWidth(0);
				key.setOnTouchListener(keyTouch);
				key.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onKey(label);
					}
				});
				// Width 0 with weight 1 gives each key an equal share of the row's weight sum.
				row.addView(key, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			}
		}

		ImageView backspace = new ImageView(context);
		backspace.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// LoadScaledImage may return null, which leaves the backspace key without an image.
		backspace.setImageDrawable(imageLoader.LoadScaledImage("backspace.png"));
		backspace.setOnTouchListener(new BackspaceTouchListener(this));
		backspace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (shockEnabled) {
					shock();
				}
				callBack.backsapce();
			}
		});
		final KeyboardHolder holder = new KeyboardHolder(this);
		backspace.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so the click listener does not also
				// delete one character when the finger lifts.
				repeating = true;
				new BackspaceRepeater(holder).start();
				return true;
			}
		});
		// row is the last row the loop built, so backspace ends the bottom row.
		row.addView(backspace, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
	}

	/** Adds the key's label when the input regex allows it and the max length is not reached. */
	private void onKey(String label) {
		if (shockEnabled) {
			shock();
		}
		// Length the text will have once the selection is replaced. With 8 characters shown and 3
		// selected, length is 5, so a key is still accepted under a maxLength of 6.
		int length = callBack.getEditText().length() - (callBack.getEndSelection() - callBack.getStartSelection());
		// A maxLength of 0 or less means no limit, and a null inputRegex accepts every key.
		if ((editText.inputRegex == null || label.matches(editText.inputRegex))
				&& (editText.maxLength <= 0 || length < editText.maxLength)) {
			callBack.addText(label);
		}
	}

	void shock() {
		Vibrator vibrator = (Vibrator) editText.getContext().getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			// A 30 ms pulse per press.
			vibrator.vibrate(30);
		}
	}

	/** Shows the label enlarged in a w x h tip centred on (x, y), screen coordinates. */
	void addTip(String label, int x, int y, int w, int h) {
		// The tip is made untouchable, so touches pass through it to the keys.
		if (tip == null) {
			TextView content = new TextView(view.getContext());
			content.setGravity(Gravity.CENTER);
			content.setBackgroundColor(Color.WHITE);
			content.setTextColor(Color.BLACK);
			tip = new PopupWindow(content, w, h);
			tip.setTouchable(false);
		}
		TextView text = (TextView) tip.getContentView();
		text.setText(label);
		// Text size in pixels is a third of the tip's height, e.g. 40 px for a 120 px tall tip.
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, h / 3f);
		// A visible tip is moved and resized. Otherwise it is shown only once the keyboard is
		// attached to a window, since showAtLocation needs its token. Subtracting half the size
		// centres it: x 300 and w 100 give a left edge of 250.
		if (tip.isShowing()) {
			tip.update(x - w / 2, y - h / 2, w, h);
		} else if (view.getWindowToken() != null) {
			tip.setWidth(w);
			tip.setHeight(h);
			tip.showAtLocation(view, Gravity.NO_GRAVITY, x - w / 2, y - h / 2);
		}
	}

	void removeTip(String label) {
		// Dismisses only if the tip still shows this label, so releasing an old key doesn't close
		// the tip already moved to a newer key.
		if (tip != null && tip.isShowing() && label.contentEquals(((TextView) tip.getContentView()).getText())) {
			tip.dismiss();
		}
	}

	/** The key (a leaf of container) whose bounds on screen hold the point, or null. */
	View getKeyView(Point point, View container) {
		// Searches depth-first and returns the first leaf whose bounds hold the point; a ViewGroup
		// itself is never returned.
		if (container instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) container;
			for (int i = 0; i < group.getChildCount(); i++) {
				View key = getKeyView(point, group.getChildAt(i));
				if (key != null) {
					return key;
				}
			}
			return null;
		}
		int[] location = new int[2];
		// The leaf's screen position plus its size give its bounds in the same screen coordinates
		// as the point.
		container.getLocationOnScreen(location);
		Rect rect = new Rect(location[0], location[1], location[0] + container.getWidth(),
				location[1] + container.getHeight());
		return rect.contains(point.x, point.y) ? container : null;
	}

	/** Puts the keyboard under its field (in the field's parent) and shows it. */
	void show() {
		// The view is added only the first time. If the field's parent is not a ViewGroup, the
		// view is made visible but never attached.
		if (view.getParent() == null && editText.getParent() instanceof ViewGroup) {
			((ViewGroup) editText.getParent()).addView(view);
		}
		view.setVisibility(View.VISIBLE);
	}

	void hide() {
		repeating = false;
		view.setVisibility(View.GONE);
	}
}
