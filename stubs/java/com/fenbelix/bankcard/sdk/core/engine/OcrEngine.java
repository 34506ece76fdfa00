/* Stands for the bank-card SDK's recognition engine, which can't be had: a plain stand-in.
 * It accepts no licence, so every frame answers the authentication failure; the rest answers as
 * an engine that found no card. */
package com.fenbelix.bankcard.sdk.core.engine;

import android.graphics.Rect;
import android.os.Handler;

public class OcrEngine
{
	/** The engine's answer for a licence it does not accept. */
	private static final int AUTHENTICATION_FAIL = 200;

	public OcrEngine()
	{
	}

	public OcrEngine(Handler handler)
	{
	}

	public void release()
	{
	}

	public int recognize(byte[] data, int width, int height, Rect finder, Rect crop, byte[] license)
	{
		// No licence is valid for the stand-in.
		return AUTHENTICATION_FAIL;
	}

	public String getVersion()
	{
		return "0";
	}

	public long createSession()
	{
		return 0;
	}

	public int recognize(long session, String imgPath)
	{
		return -1;
	}

	public void getCardRect(int[] rect)
	{
	}

	public void getCharCodes(int[] codes)
	{
	}

	public void getRawResult(byte[] raw)
	{
	}
}
