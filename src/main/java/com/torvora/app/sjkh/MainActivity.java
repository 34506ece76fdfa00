/*
 * Hosts a web page in a WebView and lets that page open native screens through a JavaScript bridge
 * named android. onCreate stores login values from the intent as cookies for the page's host,
 * starts the background image work on its own thread, and loads indexUrl. The handler reacts to
 * -101 or -102 by making the WebView visible AppHelper.openTime seconds later. Results go back to
 * the page through callJSFunc: finishBankCard after the bank card camera returns, and
 * finishPassword after the password popup. The static instance lets other classes reach the live
 * activity.
 */
package com.torvora.app.sjkh;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.fenbelix.bankcard.sdk.core.model.OcrResult;
import com.torvora.app.sjkh.ui.BankCameraActivity;
import com.torvora.app.sjkh.ui.DoubleVideoActivity;
import com.torvora.app.sjkh.ui.SingleVideo2Activity;
import com.torvora.app.sjkh.ui.SingleVideoActivity;
import com.torvora.app.sjkh.ui.SingleVideoActivityAnychat;
import com.torvora.app.sjkh.util.AppConfig;
import com.torvora.app.sjkh.util.AppHelper;
import com.torvora.app.sjkh.widget.PasswordPopup;

import org.json.JSONArray;

/**
 * 券商页面的宿主：加载 indexUrl，并让页面启动各原生界面
 */
public class MainActivity extends Activity {
	/**
	 * Static, so getCurrent returns the latest activity created. It is null before the first
	 * onCreate and after that activity's onDestroy.
	 */
	public static MainActivity instance;
	private static final int REQUEST_BANK_CARD = 1;
	private WebView webView;
	private RelativeLayout rootLayout;
	private String uploadPicUrl;

	private final Runnable showPage = new Runnable() {
		@Override
		public void run() {
			webView.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Created without a Looper argument, so it binds to the thread that constructs the activity,
	 * the main thread, and showPage runs there.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -101: // 取得开放时间
			case -102: // 取开放时间失败，用默认值
				// Removing first keeps at most one pending showPage, so a second message restarts
				// the delay. With openTime 3, the page shows 3000 ms after the last such message.
				removeCallbacks(showPage);
				postDelayed(showPage, AppHelper.openTime * 1000L);
				break;
			case -103: // 背景图下载失败
				AppConfig.logError("background download failed: " + uploadPicUrl);
				break;
			}
		}
	};

	public static MainActivity getCurrent() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// Inflated without a parent; the cast requires activity_main's root to be a
		// RelativeLayout, which is kept for the background call below.
		rootLayout = (RelativeLayout) getLayoutInflater().inflate(AppResources.Layout.activity_main, null);
		setContentView(rootLayout);
		webView = (WebView) findViewById(AppResources.Id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.addJavascriptInterface(new JsInterface(), "android");

		Intent intent = getIntent();
		uploadPicUrl = intent.getStringExtra("uploadPicUrl");
		String indexUrl = intent.getStringExtra("indexUrl");
		String cookiePath = intent.getStringExtra("cookiePath");
		// Built from the scheme of indexUrl, then ://, then the cookiename extra as host, then
		// cookiePath.
		String cookieUrl = Uri.parse(indexUrl).getScheme() + "://" + intent.getStringExtra("cookiename") + cookiePath;
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// Each of the five extras becomes a key=value cookie scoped to cookiePath; a missing extra
		// is concatenated as the text null.
		for (String key : new String[] { "username", "password", "channel", "mobileNo", "appId" }) {
			cookieManager.setCookie(cookieUrl, key + "=" + intent.getStringExtra(key) + "; path=" + cookiePath);
		}
		// Persists the cookies to storage now rather than at a later automatic sync.
		cookieManager.flush();

		// The background work runs on its own thread, so loadUrl follows without waiting for it.
		loadBackground();
		webView.loadUrl(indexUrl);
	}

	/**
	 * 下载券商背景图后显示，开放时间到后显示页面
	 */
	private void loadBackground() {
		final String bgPath = Environment.getExternalStorageDirectory() + "/sjkh/" + getPackageName() + "/bg.png";
		new Thread() {
			public void run() {
				// The download runs on this worker thread; loadBackground is then posted to the UI
				// thread because it works with rootLayout.
				AppHelper.downloadBackground(MainActivity.this, uploadPicUrl, handler);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AppHelper.loadBackground(bgPath, uploadPicUrl, MainActivity.this, handler, rootLayout);
					}
				});
			}
		}.start();
	}

	/**
	 * 在页面中执行js，可在任意线程调用
	 */
	public void callJSFunc(final String script) {
		// WebView calls must happen on the UI thread, so the script is posted there from any
		// caller; a null callback discards its result.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.evaluateJavascript(script, null);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_BANK_CARD) {
			return;
		}
		// On success, the OcrResult's five fields go to the page as escaped, single-quoted strings
		// with status 0. Result code 998 sends status 998 with five empty strings. Any other
		// result, such as a cancel, sends nothing.
		if (resultCode == RESULT_OK && data != null) {
			OcrResult r = (OcrResult) data.getExtras().get("bankcardinfo");
			callJSFunc("finishBankCard(0,'" + escapeJs(r.getNum()) + "','" + escapeJs(r.getCardType()) + "','"
					+ escapeJs(r.getCardName()) + "','" + escapeJs(r.getBankName()) + "','" + escapeJs(r.getNameCode()) + "')");
		} else if (resultCode == 998) {
			callJSFunc("finishBankCard(998,'','','','','')");
		}
	}

	@Override
	protected void onDestroy() {
		// Drops a pending showPage and any queued messages so none runs after the activity is
		// gone.
		handler.removeCallbacksAndMessages(null);
		// Clears the static reference only if it still points here, so a newer MainActivity
		// created before this one's onDestroy stays reachable.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	private static String escapeJs(String value) {
		// Backslashes are doubled first so the escapes added after them aren't doubled again; it's
		// becomes it\'s, and a line break becomes \n. String.valueOf turns null into the text
		// null.
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * 页面传来的 JSON 数组文字，如 ["第一段","第二段"]
	 */
	private static String[] toArray(String json) {
		// Any parse failure gives null rather than an empty array. getString turns non-string
		// elements, such as numbers, into their text.
		try {
			JSONArray array = new JSONArray(json);
			String[] result = new String[array.length()];
			for (int i = 0; i < result.length; i++) {
				result[i] = array.getString(i);
			}
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 页面通过 window.android 调用
	 */
	public class JsInterface {

		/**
		 * The values pass through static fields of the target activity, not intent extras, so they
		 * are set before startActivity and each call overwrites the previous one's. The next two
		 * methods work the same way.
		 */
		@JavascriptInterface
		public void startSingleVideo(String videoTitle, String videoDescription, String uploadDirectory,
				String uploadFileName, String uploadTag, String promptLines) {
			SingleVideoActivity.videoTitle = videoTitle;
			SingleVideoActivity.videoDescription = videoDescription;
			SingleVideoActivity.uploadDirectory = uploadDirectory;
			SingleVideoActivity.uploadFileName = uploadFileName;
			SingleVideoActivity.uploadTag = uploadTag;
			SingleVideoActivity.promptLines = toArray(promptLines);
			startActivity(new Intent(MainActivity.this, SingleVideoActivity.class));
		}

		@JavascriptInterface
		public void startSingleVideo2(String videoTitle, String videoDescription, String serverDomain,
				String uploadPath, String uploadFormKey, String readingTexts) {
			SingleVideo2Activity.videoTitle = videoTitle;
			SingleVideo2Activity.videoDescription = videoDescription;
			SingleVideo2Activity.serverDomain = serverDomain;
			SingleVideo2Activity.uploadPath = uploadPath;
			SingleVideo2Activity.uploadFormKey = uploadFormKey;
			SingleVideo2Activity.readingTexts = toArray(readingTexts);
			startActivity(new Intent(MainActivity.this, SingleVideo2Activity.class));
		}

		@JavascriptInterface
		public void startSingleVideoAnychat(String serverAddress, int serverPort, int roomId, String userName,
				String uploadAccount, String uploadBaseDir, String uploadFileName, String uploadUrl, String pages) {
			SingleVideoActivityAnychat.serverAddress = serverAddress;
			SingleVideoActivityAnychat.serverPort = serverPort;
			SingleVideoActivityAnychat.roomId = roomId;
			SingleVideoActivityAnychat.userName = userName;
			SingleVideoActivityAnychat.uploadAccount = uploadAccount;
			SingleVideoActivityAnychat.uploadBaseDir = uploadBaseDir;
			SingleVideoActivityAnychat.uploadFileName = uploadFileName;
			SingleVideoActivityAnychat.uploadUrl = uploadUrl;
			SingleVideoActivityAnychat.pages = toArray(pages);
			startActivity(new Intent(MainActivity.this, SingleVideoActivityAnychat.class));
		}

		/**
		 * Unlike the other video screens, this one gets its values as intent extras;
		 * DoubleVideoActivity reads the ints back with 0 as the default.
		 */
		@JavascriptInterface
		public void startDoubleVideo(String authKey, int localUserId, int remoteUserId, String serverAddress,
				int serverPort, int roomId) {
			Intent intent = new Intent(MainActivity.this, DoubleVideoActivity.class);
			intent.putExtra("authKey", authKey);
			intent.putExtra("localUserId", localUserId);
			intent.putExtra("remoteUserId", remoteUserId);
			intent.putExtra("serverAddress", serverAddress);
			intent.putExtra("serverPort", serverPort);
			intent.putExtra("roomId", roomId);
			startActivity(intent);
		}

		@JavascriptInterface
		public void startBankCamera() {
			// REQUEST_BANK_CARD is how onActivityResult recognises this camera's result.
			startActivityForResult(new Intent(MainActivity.this, BankCameraActivity.class), REQUEST_BANK_CARD);
		}

		@JavascriptInterface
		public void showPasswordPopup(final String cipherKey, final String publicKey) {
			// WebView calls bridge methods on a background thread, while the popup is a view, so
			// it is created and shown on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The anonymous subclass passes the popup's two results to the page's
					// finishPassword as escaped single-quoted strings; showAtLocation places it at
					// the bottom of the WebView's window.
					new PasswordPopup(MainActivity.this, cipherKey, publicKey) {
						@Override
						protected void onPasswordInput(String encryptedPassword, String aesKey) {
							callJSFunc("finishPassword('" + escapeJs(encryptedPassword) + "','" + escapeJs(aesKey) + "')");
						}
					}.showAtLocation(webView, Gravity.BOTTOM, 0, 0);
				}
			});
		}
	}
}
