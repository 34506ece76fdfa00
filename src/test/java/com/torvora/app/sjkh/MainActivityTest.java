/*
 * Checks MainActivity from the intent through to the page. It covers the URL loaded and the
 * cookies set, and the "android" JavaScript bridge that starts the video and bank-card screens and
 * the password popup. It also checks what is sent back to the page through evaluateJavascript and
 * the background shown before the page appears. start builds the activity from four extras and
 * derives the index URL from the upload URL. The background tests either serve the broker's files
 * from a local BrokerServer or point at a closed port; both set the static AppHelper.openTime
 * first, because the activity reads and may change it.
 */
package com.torvora.app.sjkh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.fenbelix.bankcard.sdk.core.model.OcrResult;
import com.torvora.app.sjkh.ui.DoubleVideoActivity;
import com.torvora.app.sjkh.ui.SingleVideoActivity;
import com.torvora.app.sjkh.util.AppHelper;
import com.torvora.khapp.DemoActivity;
import com.torvora.khapp.aijian.R;
import com.torvora.stubs.broker.BrokerServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static MainActivity start(String uploadPicUrl) {
		Intent intent = new Intent().putExtra("indexUrl", uploadPicUrl.replace("upload", "index"))
				.putExtra("cookiename", "127.0.0.1").putExtra("cookiePath", "/").putExtra("uploadPicUrl", uploadPicUrl);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private static WebView page(MainActivity main) {
		return main.findViewById(AppResources.Id.webView);
	}

	private static View root(MainActivity main) {
		// The root of the activity's own layout, whose background the open-time tests inspect.
		return ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Binds a free local port and then closes it, so a later connection there is refused.
	 */
	private static String closedPortUrl() throws Exception {
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		socket.close();
		return "http://127.0.0.1:" + socket.getLocalPort() + "/upload";
	}

	@Test
	public void opensFromDemoWithThePageAndTheFieldsAsCookies() throws Exception {
		DemoActivity demo = Robolectric.buildActivity(DemoActivity.class).setup().get();
		ListView list = demo.findViewById(R.id.listview);
		// Selects the list's first entry before the fields are filled in.
		list.performItemClick(list.getChildAt(0), 0, 0);
		((EditText) demo.findViewById(R.id.et_username)).setText("zhang");
		((EditText) demo.findViewById(R.id.et_password)).setText("pw123456");
		((EditText) demo.findViewById(R.id.et_channel)).setText("ch7");
		((EditText) demo.findViewById(R.id.et_phone)).setText("13800000000");
		((EditText) demo.findViewById(R.id.et_app_id)).setText("app9");
		demo.findViewById(R.id.btn_open).performClick();

		// The intent that DemoActivity started is used to build MainActivity, so the extras arrive
		// just as the demo sent them.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(demo).getNextStartedActivity()).setup().get();
		assertEquals("http://broker01.example/index", shadowOf(page(main)).getLastLoadedUrl());
		assertTrue(page(main).getSettings().getJavaScriptEnabled());
		String cookies = CookieManager.getInstance().getCookie("http://broker01.example/index");
		// Each form field must be set as a cookie for the page's URL, with the phone as mobileNo
		// and the app id as appId.
		for (String c : new String[] { "username=zhang", "password=pw123456", "channel=ch7", "mobileNo=13800000000", "appId=app9" }) {
			assertTrue(cookies, cookies.contains(c));
		}
		// Both the static field and getCurrent must refer to the activity just created.
		assertSame(main, MainActivity.instance);
		assertSame(main, MainActivity.getCurrent());

		// callJSFunc is called off the main thread; the script reaches the WebView only after the
		// main looper runs.
		Thread worker = new Thread(() -> MainActivity.getCurrent().callJSFunc("APP_video.finishVideo(2)"));
		worker.start();
		worker.join(5000);
		ShadowLooper.idleMainLooper();
		assertEquals("APP_video.finishVideo(2)", shadowOf(page(main)).getLastEvaluatedJavascript());
	}

	@Test
	public void pageStartsScreensWithItsValuesAndGetsTheCardBack() throws Exception {
		MainActivity main = start(closedPortUrl());
		// The bridge object registered under "android" is fetched and called directly, as the
		// page's JavaScript would call it.
		MainActivity.JsInterface js = (MainActivity.JsInterface) shadowOf(page(main)).getJavascriptInterface("android");
		ShadowActivity shadow = shadowOf(main);

		// Every argument must arrive unchanged as an extra on the DoubleVideoActivity intent.
		js.startDoubleVideo("key1", 11, 22, "127.0.0.1", 8906, 5);
		Intent video = shadow.getNextStartedActivity();
		assertEquals(DoubleVideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("key1", video.getStringExtra("authKey"));
		assertEquals(11, video.getIntExtra("localUserId", 0));
		assertEquals(22, video.getIntExtra("remoteUserId", 0));
		assertEquals("127.0.0.1", video.getStringExtra("serverAddress"));
		assertEquals(8906, video.getIntExtra("serverPort", 0));
		assertEquals(5, video.getIntExtra("roomId", 0));

		// The last argument is a JSON array, and "a'1" checks that the quote survives into
		// promptLines; the directory and prompts go into static fields of SingleVideoActivity.
		js.startSingleVideo("t", "d", "dir", "f.mp4", "tag", "[\"a'1\",\"b\"]");
		assertEquals(SingleVideoActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		assertEquals("dir", SingleVideoActivity.uploadDirectory);
		assertArrayEquals(new String[] { "a'1", "b" }, SingleVideoActivity.promptLines);

		js.startBankCamera();
		// The scan is started for a result, so the test answers that same intent.
		Intent scan = shadow.getNextStartedActivityForResult().intent;
		OcrResult card = new OcrResult();
		card.setNum("6222 0200");
		card.setCardType("借记卡");
		card.setCardName("牡丹卡");
		card.setBankName("O'Bank");
		card.setNameCode("0102");
		shadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("bankcardinfo", card));
		ShadowLooper.idleMainLooper();
		// Fields are wrapped in single quotes with inner quotes backslash-escaped, so O'Bank
		// becomes 'O\'Bank'; RESULT_OK is reported as 0.
		assertEquals("finishBankCard(0,'6222 0200','借记卡','牡丹卡','O\\'Bank','0102')", shadowOf(page(main)).getLastEvaluatedJavascript());
		shadow.receiveResult(scan, 998, null);
		ShadowLooper.idleMainLooper();
		// Any other result code, 998 here, is passed through with empty fields.
		assertEquals("finishBankCard(998,'','','','','')", shadowOf(page(main)).getLastEvaluatedJavascript());

		// Empty key arguments still open the popup, and confirming with nothing typed still calls
		// finishPassword.
		js.showPasswordPopup("", "");
		ShadowLooper.idleMainLooper();
		PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(AppResources.Id.passSure).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(page(main)).getLastEvaluatedJavascript().startsWith("finishPassword('"));
	}

	/** Runs the main looper until cond holds (bounded), then lets the open-time thread's last messages in. */
	private static void await(java.util.function.BooleanSupplier cond) throws InterruptedException {
		// Bounded by 10 s of wall time.
		long end = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// The extra 100 ms and one more idle let the background thread's last posted messages run
		// before the assertions.
		Thread.sleep(100);
		ShadowLooper.idleMainLooper();
		assertTrue(cond.getAsBoolean());
	}

	private static void assertPageShownAfterOpenTime(MainActivity main) {
		assertEquals(View.INVISIBLE, page(main).getVisibility());
		// Half a second before openTime seconds the page must still be hidden, and half a second
		// after it must show; with openTime 2 that means 1.5 s and 2.5 s.
		ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(AppHelper.openTime * 1000L - 500));
		assertEquals(View.INVISIBLE, page(main).getVisibility());
		ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(1000));
		assertEquals(View.VISIBLE, page(main).getVisibility());
	}

	@Test
	public void showsTheBrokersBackgroundForItsOpenTimeThenThePage() throws Exception {
		BrokerServer server = new BrokerServer(new InetSocketAddress("127.0.0.1", 0), new File("stubs/broker"), 2);
		int port = server.start();
		try {
			// openTime is static and survives between tests, so each test sets it before starting
			// the activity.
			AppHelper.openTime = 3;
			MainActivity main = start("http://127.0.0.1:" + port + "/upload");
			View layout = root(main);
			// Waits until the broker exchange has changed openTime from 3 to 2 and the layout has
			// a bitmap background.
			await(() -> AppHelper.openTime == 2 && layout.getBackground() instanceof BitmapDrawable);
			File saved = new File(Environment.getExternalStorageDirectory(), "sjkh/" + main.getPackageName() + "/bg.png");
			// The image must be saved byte for byte at sjkh/<package>/bg.png under external
			// storage, and the background must be decoded from that saved file.
			assertArrayEquals(Files.readAllBytes(new File("stubs/broker/template-3.0/img/appbg/bg.png").toPath()), Files.readAllBytes(saved.toPath()));
			assertEquals(saved.getPath(), shadowOf(((BitmapDrawable) layout.getBackground()).getBitmap()).getCreatedFromPath());
			assertPageShownAfterOpenTime(main);
		} finally {
			server.stop();
		}
	}

	@Test
	public void withoutTheServerShowsTheBuiltInBackgroundThenThePage() throws Exception {
		AppHelper.openTime = 3;
		MainActivity main = start(closedPortUrl());
		View layout = root(main);
		// With the connection refused, a background must still appear.
		await(() -> layout.getBackground() != null);
		// It must be the built-in bg drawable, with nothing saved and openTime still at the test's
		// value of 3.
		assertEquals(AppResources.DrawableIds.bg, shadowOf(layout.getBackground()).getCreatedFromResId());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "sjkh/" + main.getPackageName() + "/bg.png").exists());
		assertEquals(3, AppHelper.openTime);
		assertPageShownAfterOpenTime(main);
	}
}
