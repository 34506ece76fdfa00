/*
 * Exercises DemoActivity's broker list and open button as a user would, on a screen 1200dp tall.
 * Rows are tapped with real touch events, and only one checkbox may stay checked at a time.
 * Opening with a chosen broker must start MainActivity with that broker's URLs and cookie settings
 * plus the typed fields as extras. With no broker chosen, opening only shows a toast.
 */
package com.torvora.khapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torvora.app.sjkh.MainActivity;
import com.torvora.khapp.aijian.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class DemoActivityTest {

	/**
	 * JUnit creates a new instance for each test, so each test gets a fresh activity that has been
	 * created, started and resumed.
	 */
	private final DemoActivity activity = Robolectric.buildActivity(DemoActivity.class).setup().get();
	private final ListView list = activity.findViewById(R.id.listview);

	{
		// This instance initializer runs after the field initializers above. Idling the main
		// looper lets posted main-thread work finish before any test looks at the rows.
		ShadowLooper.idleMainLooper();
	}

	/** Taps the row's name with real touch events, as a finger would. */
	private void tapRow(int position) {
		// getChildAt counts only the views on screen, so the adapter position is offset by the
		// first visible position; for example, position 1 with first visible 0 is child 1.
		View name = list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.tv_name);
		int[] at = new int[2];
		name.getLocationInWindow(at);
		float x = at[0] + name.getWidth() / 2f, y = at[1] + name.getHeight() / 2f;
		int[] listAt = new int[2];
		list.getLocationInWindow(listAt);
		long now = SystemClock.uptimeMillis();
		// Coordinates in a MotionEvent given to a view are in that view's own frame, so the list's
		// window offset is subtracted from the name's window centre.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x - listAt[0], y - listAt[1], 0));
		// The up comes 50 ms after the down at the same point, with no move, so the list sees a
		// short tap.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x - listAt[0], y - listAt[1], 0));
		// The list's click handling after the up can be posted with a delay, so the main looper is
		// advanced one second to run it before the checks.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private CheckBox checkOf(int position) {
		return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.cb_check);
	}

	@Test
	public void choosingABrokerChecksOnlyItAndOpensItsPageWithTheFields() {
		// The adapter holds 19 brokers. Row 1's name is 券商02, and the extras checked later belong
		// to that row.
		assertEquals(19, list.getAdapter().getCount());
		assertEquals("券商02", ((TextView) list.getChildAt(1).findViewById(R.id.tv_name)).getText().toString());

		tapRow(0);
		assertTrue(checkOf(0).isChecked());
		// Choosing a second row must uncheck the first, since only one broker may be checked at a
		// time.
		tapRow(1);
		assertTrue(checkOf(1).isChecked());
		assertFalse(checkOf(0).isChecked());

		((EditText) activity.findViewById(R.id.et_username)).setText("zhang");
		((EditText) activity.findViewById(R.id.et_password)).setText("pw123456");
		((EditText) activity.findViewById(R.id.et_channel)).setText("ch7");
		((EditText) activity.findViewById(R.id.et_phone)).setText("13800000000");
		((EditText) activity.findViewById(R.id.et_app_id)).setText("app9");
		activity.findViewById(R.id.btn_open).performClick();

		// getNextStartedActivity returns the intent the activity asked to start, or null if there
		// was none, which the second test relies on.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		// The URLs and cookie settings come from the chosen broker in row 1, not from the typed
		// fields.
		assertEquals("http://broker02.example/index", started.getStringExtra("indexUrl"));
		assertEquals("broker02.example", started.getStringExtra("cookiename"));
		assertEquals("/", started.getStringExtra("cookiePath"));
		assertEquals("http://broker02.example/upload", started.getStringExtra("uploadPicUrl"));
		assertEquals("zhang", started.getStringExtra("username"));
		assertEquals("pw123456", started.getStringExtra("password"));
		assertEquals("ch7", started.getStringExtra("channel"));
		assertEquals("13800000000", started.getStringExtra("mobileNo"));
		assertEquals("app9", started.getStringExtra("appId"));
	}

	@Test
	public void openWithNoBrokerChosenOnlyAsksForOne() {
		// No row has been tapped in this fresh activity, so no broker is chosen.
		activity.findViewById(R.id.btn_open).performClick();

		assertEquals("请选择券商", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
