/*
 * Drives the bank-card scanning activity under Robolectric with a faked back camera and a
 * hand-built preview surface. Each test first registers camera info through ShadowCamera, or
 * clears it, then builds the activity. It then fires surface, looper, click or result events in
 * the order the activity needs them. Finally it checks view sizes, camera state, toasts and the
 * JavaScript handed to the page. The flash test starts the scanner through MainActivity's
 * JavaScript bridge, so the cancel result travels back to the page.
 */
package com.torvora.app.sjkh.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;

import com.torvora.app.sjkh.AppResources;
import com.torvora.app.sjkh.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

/**
 * The qualifiers fix a 1000x600 dp landscape mdpi screen, so dp equal px, and the preview size and
 * finder numbers below are computed against it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h600dp-land-mdpi")
public class BankCameraActivityTest {

	/** A back camera with two preview sizes and a flash; answers its (shared) parameters. */
	private static Camera.Parameters backCamera() {
		// Clearing first leaves exactly one camera, id 0, so Camera.open(0) here and the activity
		// see the same back camera.
		ShadowCamera.clearCameraInfo();
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		// Opening the camera here lets sizes and flash modes be set on the Parameters object the
		// activity reads later; the flash test relies on that object being the shared one.
		Camera.Parameters p = Camera.open(0).getParameters();
		ShadowCamera.ShadowParameters sp = shadowOf(p);
		sp.initSupportedPreviewSizes();
		sp.addSupportedPreviewSize(640, 480);
		sp.addSupportedPreviewSize(1280, 720);
		sp.setSupportedFlashModes("off", "torch");
		return p;
	}

	/** The surface Robolectric never creates: a holder with a surface of the given size. */
	private static SurfaceHolder surface(int w, int h) {
		Surface s = new Surface(new SurfaceTexture(0));
		// Every method other than getSurface and getSurfaceFrame answers null.
		return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] { SurfaceHolder.class },
				(proxy, m, args) -> m.getName().equals("getSurface") ? s : m.getName().equals("getSurfaceFrame") ? new Rect(0, 0, w, h) : null);
	}

	@Test
	public void scansTheFirstFrameAndClosesWhenTheEngineRefusesTheLicence() {
		backCamera();
		ActivityController<BankCameraActivity> controller = Robolectric.buildActivity(BankCameraActivity.class).setup();
		BankCameraActivity scan = controller.get();
		// 640x480 is the largest size on the 1000x600 screen; grown in 1% steps while under the screen.
		SurfaceView sv = scan.findViewById(AppResources.Id.camera_sv);
		// Worked case: 640x480 grown to 124% is 793.6x595.2, kept as 793x595; 125% would give
		// 800x600, which no longer stays under the 600 px height.
		assertEquals(793, sv.getLayoutParams().width);
		assertEquals(595, sv.getLayoutParams().height);
		ViewfinderView finder = scan.findViewById(AppResources.Id.camera_finderView);
		// The finder is 634x398 and lies inside the 793x595 preview.
		assertEquals(new Rect(79, 98, 713, 496), finder.getFinder());

		SurfaceHolder holder = surface(793, 595);
		// surfaceChanged is called by hand because no real surface is ever created; it is what
		// starts the preview on the given holder.
		scan.surfaceChanged(holder, 0, 793, 595);
		// Reads the private camera field of the private cameraManager field by reflection.
		Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(scan, "cameraManager"), "camera");
		assertTrue(shadowOf(camera).isPreviewing());
		assertSame(holder, shadowOf(camera).getPreviewDisplay());
		// The two 500 ms idles run the delayed messages posted after the preview starts; by the
		// end of the first, autofocus has been requested.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		// 640*480*3/2 = 460800 bytes is one YUV 4:2:0 frame at the 640x480 preview size.
		shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		// Running the looper delivers the scan result; with the licence refused the activity shows
		// its toast and finishes.
		ShadowLooper.idleMainLooper();
		assertEquals("授权失败！", ShadowToast.getTextOfLatestToast());
		assertTrue(scan.isFinishing());
		android.os.Handler handler = ReflectionHelpers.getField(scan, "handler");
		assertTrue(handler.hasMessages(202)); // AUTO_FOCUS re-posts itself every 2 s
		// Destroying the activity must remove pending messages of all three checked kinds,
		// including the self-re-posting one.
		controller.destroy();
		assertFalse(handler.hasMessages(202) || handler.hasMessages(200) || handler.hasMessages(206));
	}

	@Test
	public void flashButtonTogglesTheFlashAndCancelGivesThePage998() {
		Camera.Parameters params = backCamera();
		// The extras give MainActivity a page to load; its JavaScript interface named android
		// starts the scanner with startActivityForResult.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("indexUrl", "http://localhost/index").putExtra("cookiename", "localhost")).setup().get();
		WebView page = main.findViewById(AppResources.Id.webView);
		((MainActivity.JsInterface) shadowOf(page).getJavascriptInterface("android")).startBankCamera();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// The scanner is built from the very Intent MainActivity started, so its result can be fed
		// back to that request.
		BankCameraActivity scan = Robolectric.buildActivity(BankCameraActivity.class, started.intent).setup().get();
		// The flash starts off on the shared parameters.
		assertEquals("off", params.getFlashMode());

		// Each click flips the flash mode between off and torch.
		scan.findViewById(AppResources.Id.bt_flash).performClick();
		assertEquals("torch", params.getFlashMode());
		scan.findViewById(AppResources.Id.bt_flash).performClick();
		assertEquals("off", params.getFlashMode());

		scan.findViewById(AppResources.Id.bt_cancel).performClick();
		assertTrue(scan.isFinishing());
		// Hands the scanner's result code and data back to MainActivity as the answer to the same
		// request.
		shadowOf(main).receiveResult(started.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		ShadowLooper.idleMainLooper();
		// Cancelling reports code 998 with five empty strings to the page's finishBankCard
		// function.
		assertEquals("finishBankCard(998,'','','','','')", shadowOf(page).getLastEvaluatedJavascript());
	}

	@Test
	public void withoutACameraSaysSoAndCloses() {
		// With no camera info the activity cannot open a camera, so it shows a single toast and
		// finishes during setup.
		ShadowCamera.clearCameraInfo();
		BankCameraActivity scan = Robolectric.buildActivity(BankCameraActivity.class).setup().get();
		assertEquals("照相机未启动！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
		assertTrue(scan.isFinishing());
	}
}
