/*
 * Sends a string through AppHelper's clipboard calls on Robolectric's application context. The
 * text must reach the system ClipboardManager, read back unchanged and read as null once cleared,
 * and a null context must give false and null.
 */
package com.torvora.app.sjkh.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppHelperClipboardTest {

	@Test
	public void copiedTextReadsBackAndClears() {
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(AppHelper.copyToClipboard(context, "account 6222"));
		// Reading the primary clip straight from the system service shows that the text reached
		// the system clipboard, apart from what the helper's own reader returns.
		ClipboardManager system = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("account 6222", system.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("account 6222", AppHelper.getClipboardText(context));

		AppHelper.clearClipboard(context);
		assertNull(AppHelper.getClipboardText(context));

		assertFalse(AppHelper.copyToClipboard(null, "x"));
		assertNull(AppHelper.getClipboardText(null));
	}
}
