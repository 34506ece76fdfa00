/*
 * Checks that the three AppConfig logging calls write to the Android log only while the static
 * enabled flag is on. It also checks that each call lands at its own level, in call order, as read
 * back through Robolectric's ShadowLog.
 */
package com.torvora.app.sjkh.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

	private static void logAll() {
		AppConfig.log("info line");
		AppConfig.logDebug("debug line");
		AppConfig.logError("error line");
	}

	@Test
	public void logsOnlyWhileEnabled() {
		AppConfig.enabled = false;
		// The log is cleared after logging is turned off, so anything in it can only come from
		// logAll. The count of three below also relies on this, because the log is not cleared
		// again before the second batch.
		ShadowLog.clear();
		logAll();
		assertTrue(ShadowLog.getLogs().isEmpty());

		AppConfig.enabled = true;
		logAll();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		assertEquals(3, logs.size());
		assertEquals(Log.INFO, logs.get(0).type);
		assertEquals("info line", logs.get(0).msg);
		assertEquals(Log.DEBUG, logs.get(1).type);
		assertEquals("debug line", logs.get(1).msg);
		assertEquals(Log.ERROR, logs.get(2).type);
		assertEquals("error line", logs.get(2).msg);
	}
}
