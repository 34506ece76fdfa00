/*
 * Drives the PasswordPopup's on-screen keyboard under Robolectric by sending touch events to its
 * key views, then checks the masked text, the key tip, vibration, long-press deletion and the
 * encrypted output. openPopup makes a fresh RSA key pair, gives its public key to the popup as
 * hex, shows the popup and finds the PassGuardEdit inside it. decrypt rebuilds the plaintext from
 * the two outputs using the private key, so the round trip is checked from the outside.
 */
package cn.landania.passguard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvora.app.sjkh.AppResources;
import com.torvora.app.sjkh.widget.PasswordPopup;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PassGuardKeyBoardTest {
	/**
	 * New for each test; decrypt uses its private half.
	 */
	private KeyPair pair;
	private PasswordPopup popup;
	private PassGuardEdit edit;
	/**
	 * Set only when onPasswordInput is called; it stays null after a cancel.
	 */
	private String[] sent;

	@Before
	public void openPopup() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		pair = gen.generateKeyPair();
		// A 1024-bit key's X.509 encoding ends with its PKCS#1 RSAPublicKey after 22 bytes.
		byte[] spki = pair.getPublic().getEncoded();
		// The BigInteger is built as positive, and the DER encoding starts with a nonzero tag
		// byte, so the hex loses no leading digits.
		String pkcs1 = new BigInteger(1, Arrays.copyOfRange(spki, 22, spki.length)).toString(16);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Overrides onPasswordInput so its two arguments are recorded in sent.
		popup = new PasswordPopup(activity, "page-cipher", pkcs1) {
			@Override
			protected void onPasswordInput(String encryptedPassword, String aesKey) {
				sent = new String[] { encryptedPassword, aesKey };
			}
		};
		popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		// Idling the main looper lets the shown popup's content attach before the lookup below.
		shadowOf(Looper.getMainLooper()).idle();
		edit = popup.getContentView().findViewById(AppResources.Id.passEdit);
	}

	private void touch(View v, int action) {
		long now = SystemClock.uptimeMillis();
		// Touches at (5,5), which lies inside any key at least that large, then idles so posted
		// work such as the tip and the repeat timers runs before the next check.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void type(String keys) {
		for (char c : keys.toCharArray()) {
			View key = edit.board.view.findViewWithTag(String.valueOf(c));
			touch(key, MotionEvent.ACTION_DOWN);
			// Between DOWN and UP the tip shows the key's own label, and releasing the key hides
			// it.
			assertTrue(edit.board.tip.isShowing());
			assertEquals(String.valueOf(c), ((TextView) edit.board.tip.getContentView()).getText().toString());
			touch(key, MotionEvent.ACTION_UP);
			assertFalse(edit.board.tip.isShowing());
		}
	}

	private View backspace() {
		// Backspace is the last child of the keyboard's last row.
		ViewGroup last = (ViewGroup) edit.board.view.getChildAt(edit.board.view.getChildCount() - 1);
		return last.getChildAt(last.getChildCount() - 1);
	}

	private void tapBackspace() {
		touch(backspace(), MotionEvent.ACTION_DOWN);
		touch(backspace(), MotionEvent.ACTION_UP);
	}

	@Test
	public void typesMaskedDeletesAndStopsAtMaxLength() {
		assertEquals(View.VISIBLE, edit.board.view.getVisibility());
		// No key is tagged "a", so the keyboard offers digits only.
		assertNull(edit.board.view.findViewWithTag("a"));
		type("123456");
		assertEquals("******", edit.getText().toString());
		// The shadow vibrator's last call must have lasted 30 ms.
		assertEquals(30, shadowOf(edit.getContext().getSystemService(Vibrator.class)).getMilliseconds());
		tapBackspace();
		assertEquals("*****", edit.getText().toString());
		// Five remaining digits plus four typed would make nine, but the text stops at eight
		// characters.
		type("7890");
		assertEquals("********", edit.getText().toString());

		popup.getContentView().findViewById(AppResources.Id.passCancel).performClick();
		assertFalse(popup.isShowing());
		// Cancel closes the popup without calling onPasswordInput.
		assertNull(sent);
	}

	/** Holds backspace past the long-press timeout until the text is down to length, then ends the touch with end. */
	private void holdBackspace(int length, int end) throws InterruptedException {
		View back = backspace();
		touch(back, MotionEvent.ACTION_DOWN);
		// Advances the looper clock past the long-press timeout so repeated deletion can begin.
		shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getLongPressTimeout(), TimeUnit.MILLISECONDS);
		// Polls in real time, at most 100 rounds of 20 ms (about 2 s), until enough characters are
		// gone.
		for (int i = 0; i < 100 && edit.length() > length; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		touch(back, end);
		// Waits and idles once more so any deletion already scheduled has run before the length is
		// checked.
		Thread.sleep(150);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void longPressOnBackspaceRepeatsUntilReleaseOrCancel() throws Exception {
		type("12345678");
		holdBackspace(6, MotionEvent.ACTION_UP);
		int left = edit.length();
		// Repeating may delete more than asked, so only an upper bound is checked.
		assertTrue("deleted " + (8 - left), left <= 6);
		type("9");
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// After 300 ms, one typed digit must add exactly one character, so nothing is still
		// deleting.
		assertEquals(left + 1, edit.length());

		// The system may cancel the held key instead of lifting it.
		holdBackspace(left, MotionEvent.ACTION_CANCEL);
		int cancelled = edit.length();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(cancelled, edit.length());
		// The key is cancelled right after the long-press timeout, so the text must neither keep
		// shrinking nor empty.
		assertTrue(cancelled > 0);
	}

	@Test
	public void outputsDecryptWithThePrivateKey() throws Exception {
		type("12345");
		// With five digits typed, both outputs are still empty.
		assertEquals("", edit.getOutput1() + edit.getOutput2());
		// Puts the cursor after "12", so typing "6" gives "126345".
		edit.setSelection(2);
		type("6");
		String[] first = { edit.getOutput1(), edit.getOutput2() };
		assertEquals("126345", decrypt(first));
		// Backspace removes the "6" just typed, and "7" then takes its place, giving "127345".
		tapBackspace();
		type("7");
		popup.getContentView().findViewById(AppResources.Id.passSure).performClick();
		assertFalse(popup.isShowing());
		// The plaintext must not appear as it is in either output.
		assertFalse(sent[0].contains("127345") || sent[1].contains("127345"));
		// Both outputs must change once the text is edited and confirmed.
		assertNotEquals(first[0], sent[0]);
		assertNotEquals(first[1], sent[1]);
		assertEquals("127345", decrypt(sent));
	}

	private static byte[] unhex(String hex) {
		// The "10" prefix keeps leading zero bytes and forms a first byte of 0x10, which is then
		// cut off; e.g. "00ff" becomes bytes {0x00, 0xff}.
		byte[] b = new BigInteger("10" + hex, 16).toByteArray();
		return Arrays.copyOfRange(b, 1, b.length);
	}

	/**
	 * The second output is an RSA-encrypted secret. The AES key is the first 16 bytes of SHA-256
	 * over that secret followed by "page-cipher". The first output is a 16-byte IV followed by the
	 * AES-CBC ciphertext.
	 */
	private String decrypt(String[] out) throws Exception {
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		sha.update(rsa.doFinal(unhex(out[1])));
		byte[] key = Arrays.copyOf(sha.digest("page-cipher".getBytes(StandardCharsets.UTF_8)), 16);
		byte[] data = unhex(out[0]);
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
		return new String(aes.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
	}
}
