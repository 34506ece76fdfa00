package cn.landania.passguard;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A password field typed into only by its PassGuardKeyBoard. The keyboard edits it through
 * PassGuardCallBack: the typed text is kept here, the field shows it (or one * per character
 * when encrypted), and only its encrypted form is handed out.
 */
public class PassGuardEdit extends EditText implements PassGuardCallBack {
	PassGuardKeyBoard board = null;
	private PassGuardCallBack field = null;
	/**
	 * The real text. Its indexes follow the field's selection, so every edit must change it and
	 * the field together.
	 */
	private final StringBuilder typed = new StringBuilder();
	/**
	 * Null until an output asks for it and reset by every edit. getOutput1 and getOutput2 share
	 * one key only while the text is unchanged.
	 */
	private byte[] sessionKey = null;
	private boolean encrypt = false;
	private boolean buttonPress = false;
	private boolean numberPad = false;
	int maxLength = 0;
	String inputRegex = null;
	private String matchRegex = null;
	private String publicKey = null;
	private String cipherKey = null;

	public PassGuardEdit(Context context) {
		super(context);
	}

	public PassGuardEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEncrypt(boolean encrypt) {
		this.encrypt = encrypt;
	}

	/** Key presses vibrate and show the key's tip. */
	public void setButtonPress(boolean press) {
		buttonPress = press;
	}

	public void setMaxLength(int length) {
		maxLength = length;
	}

	/** The RSA public key as hex of its DER PKCS#1 RSAPublicKey. */
	public void setPublicKey(String key) {
		publicKey = key;
	}

	public void setCipherKey(String key) {
		cipherKey = key;
	}

	/** The regex each typed character must match. */
	public void setInputRegex(String regex) {
		inputRegex = regex;
	}

	/** The regex the whole text must match to be complete; incomplete text has empty outputs. */
	public void setMatchRegex(String regex) {
		matchRegex = regex;
	}

	public void useNumberPad(boolean use) {
		numberPad = use;
	}

	/**
	 * Reads numberPad and buttonPress here, so call those setters first. Edits made before this
	 * call fail, because field is still null.
	 */
	public void initPassGuardKeyBoard() {
		board = new PassGuardKeyBoard(this, numberPad);
		board.shockEnabled = buttonPress;
		board.tipsDisabled = !buttonPress;
		field = new EditTextCallBack(board);
		if (requestFocus()) {
			board.show();
		}
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (board != null) {
			if (focused) {
				board.show();
			} else {
				board.hide();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (board != null && event.getAction() == MotionEvent.ACTION_DOWN) {
			board.show();
		}
		return super.onTouchEvent(event);
	}

	/**
	 * The typed text, AES/CBC/PKCS5 encrypted under the first 16 bytes of SHA-256(session key,
	 * cipher key), as hex of the IV followed by the ciphertext.
	 */
	public String getOutput1() {
		// Incomplete text returns "" without making a session key.
		if (!complete()) {
			return "";
		}
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			sha.update(sessionKey());
			// SHA-256 over the session key, then over the UTF-8 cipher key, cut to 16 bytes: an
			// AES-128 key.
			byte[] key = Arrays.copyOf(sha.digest(cipherKey.getBytes(StandardCharsets.UTF_8)), 16);
			Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// A new random IV on each call, so the same text gives a different result every time.
			// The IV fills the first 32 hex digits.
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new SecureRandom());
			byte[] data = aes.doFinal(typed.toString().getBytes(StandardCharsets.UTF_8));
			return hex(aes.getIV()) + hex(data);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return "";
		}
	}

	/** The session key (16 random bytes, new for each text), RSA/PKCS#1 v1.5 encrypted with the public key, as hex. */
	public String getOutput2() {
		if (!complete()) {
			return "";
		}
		try {
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.ENCRYPT_MODE, rsaPublicKey());
			// Encrypts the same session key getOutput1 used, as long as no edit came between the
			// two calls.
			return hex(rsa.doFinal(sessionKey()));
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return "";
		}
	}

	private boolean complete() {
		// matches needs the whole text to fit, not just a part of it.
		return matchRegex == null || typed.toString().matches(matchRegex);
	}

	private byte[] sessionKey() {
		if (sessionKey == null) {
			sessionKey = new byte[16];
			new SecureRandom().nextBytes(sessionKey);
		}
		return sessionKey;
	}

	/** Reads the DER SEQUENCE { INTEGER modulus, INTEGER publicExponent }. */
	private PublicKey rsaPublicKey() throws GeneralSecurityException {
		// Two hex digits make one byte. A trailing odd digit is dropped.
		byte[] der = new byte[publicKey.length() / 2];
		for (int i = 0; i < der.length; i++) {
			der[i] = (byte) Integer.parseInt(publicKey.substring(2 * i, 2 * i + 2), 16);
		}
		int[] pos = { 0 };
		// Skips the outer SEQUENCE header, leaving pos at the modulus INTEGER.
		derLength(der, pos);
		// DER INTEGERs are two's complement. A leading 0x00 byte keeps a high-bit modulus
		// positive.
		BigInteger modulus = new BigInteger(derValue(der, pos));
		BigInteger exponent = new BigInteger(derValue(der, pos));
		return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
	}

	/** Skips a tag and returns the length that follows it. */
	private static int derLength(byte[] der, int[] pos) {
		pos[0]++;
		int length = der[pos[0]++] & 0xff;
		// Long form: 0x82 says two length bytes follow. For example, 82 01 0A gives 266.
		if (length > 0x80) {
			int n = length - 0x80;
			length = 0;
			while (n-- > 0) {
				length = (length << 8) | (der[pos[0]++] & 0xff);
			}
		}
		return length;
	}

	private static byte[] derValue(byte[] der, int[] pos) {
		int length = derLength(der, pos);
		pos[0] += length;
		return Arrays.copyOfRange(der, pos[0] - length, pos[0]);
	}

	private static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// Always two lowercase digits per byte, so 0x0a becomes "0a", not "a".
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	@Override
	public void addText(String text) {
		if (text == null) {
			return;
		}
		// Changes typed before the field, because both indexes are read from the field's current
		// selection.
		typed.replace(getStartSelection(), getEndSelection(), text);
		sessionKey = null;
		field.addText(text);
		// Masks the added text in the field. typed keeps the real characters.
		if (encrypt) {
			field.replaceText();
		}
	}

	@Override
	public void backsapce() {
		int start = getStartSelection();
		int end = getEndSelection();
		// At the very start with no selection there is nothing to delete.
		if (start == end && start == 0) {
			return;
		}
		// With no selection, deletes the character before the cursor. Otherwise deletes the
		// selection.
		typed.delete(start == end ? start - 1 : start, end);
		sessionKey = null;
		field.backsapce();
	}

	@Override
	public void clear() {
		typed.setLength(0);
		sessionKey = null;
		field.clear();
	}

	@Override
	public void hideAction() {
		field.hideAction();
	}

	@Override
	public void showAction() {
		field.showAction();
	}

	@Override
	public void replaceText() {
		field.replaceText();
	}

	/** The text the field shows. */
	@Override
	public String getEditText() {
		return field.getEditText();
	}

	@Override
	public int getStartSelection() {
		return field.getStartSelection();
	}

	@Override
	public int getEndSelection() {
		return field.getEndSelection();
	}

	@Override
	public void setCursorSelection(int start, int end) {
		field.setCursorSelection(start, end);
	}

	@Override
	public void setCursorSelection(int index) {
		field.setCursorSelection(index);
	}

	@Override
	public void moveSelectionLeft() {
		field.moveSelectionLeft();
	}

	@Override
	public void moveSelectionRight() {
		field.moveSelectionRight();
	}
}
