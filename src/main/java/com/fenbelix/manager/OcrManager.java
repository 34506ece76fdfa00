/*
 * Wraps OcrEngine for two uses. recognizeFrame passes image data and the license bytes read from
 * assets to the engine, then turns its status code into handler messages. recognizeCard runs a
 * session on an image file and copies the card rect, character codes and a GBK-encoded JSON result
 * into an OcrResult. recognizeFrame needs the two-argument constructor, because the no-argument
 * one leaves handler and license null.
 */
package com.fenbelix.manager;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

import com.fenbelix.bankcard.sdk.core.engine.OcrEngine;
import com.fenbelix.bankcard.sdk.core.model.OcrResult;

public class OcrManager {

	private String tag = "ocr_manager";
	private OcrEngine engine;
	private Handler handler;

	public OcrManager() {
		engine = new OcrEngine();
	}

	private byte[] license;

	public OcrManager(Handler handler, Context context) {
		this.handler = handler;
		engine = new OcrEngine(this.handler);
		// The license is read once into a 256-byte buffer; a missing asset is ignored and the
		// buffer is used as it stands.
		license = new byte[256];
		AssetManager am = context.getAssets();
		InputStream inputStream;
		try {
			inputStream = am.open("license.info");
			inputStream.read(license);
			inputStream.close();
		} catch (IOException ioe) {
		}
	}

	public void release() {
		engine.release();
	}

	public void recognizeFrame(byte[] data, int width, int height, Rect cRect, Rect rContainer) {
		Log.d("tag", "------start----");
		int result = engine.recognize(data, width, height, cRect, rContainer, license);
		// Report the engine status to the handler.
		if (result == 100) {
			handler.sendEmptyMessage(203);
		} else if (result == 200) {
			handler.sendEmptyMessage(204);
		} else if (result < 0) {
			handler.sendEmptyMessage(205);
		} else {
			handler.sendMessage(handler.obtainMessage(207, result));
		}
		Log.d("tag", "------end---->" + result);
	}

	private String getVersion() {
		return engine.getVersion();
	}

	public OcrResult recognizeCard(String imgPath) {
		OcrResult ocrResult = new OcrResult();
		Log.d("tag", "-------result-1----->>");
		// The version string goes into Num first and is overwritten only if the JSON parses and
		// has a Num field.
		ocrResult.setNum(getVersion());
		Log.d("tag", "-------result-2----->>" + ocrResult.getNum());
		long sessionId = engine.createSession();
		Log.d("tag", "-------result-3----->>");
		engine.recognize(sessionId, imgPath);
		Log.d("tag", "-------result-4----->>");
		ocrResult.setCard(imgPath);
		int[] cardRect = new int[4];
		engine.getCardRect(cardRect);
		ocrResult.setCardRect(cardRect);
		int[] charCodes = new int[128];
		engine.getCharCodes(charCodes);
		ocrResult.setCharCodes(charCodes);
		byte[] rawBytes = new byte[512];
		engine.getRawResult(rawBytes);
		try {
			// Decoding as GBK and trimming removes the trailing zero bytes of the 512-byte buffer
			// before JSON parsing.
			String rawResult = new String(rawBytes, "gbk").trim();
			parseResult(ocrResult, rawResult);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("tag", "----->>" + e);
		}
		return ocrResult;
	}

	private void parseResult(OcrResult ocrResult, String result)
			throws Exception {
		Log.d("tag", "----->" + result);
		// Malformed JSON or a missing key throws here. recognizeCard catches it and keeps any
		// fields that were already set.
		JSONObject jo = new JSONObject(result);
		ocrResult.setNum(jo.getString("Num"));
		ocrResult.setCardType(jo.getString("Cardtype"));
		ocrResult.setCardName(jo.getString("Cardname"));
		ocrResult.setBankName(jo.getString("Bankname"));
		ocrResult.setNameCode(jo.getString("name_code"));
	}
}
