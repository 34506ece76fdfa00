/*
 * Checks what BorderView paints on its surface by swapping in a SurfaceView shadow whose holder
 * draws into an 800x600 bitmap. The test inflates the layout holding the view and lays the view
 * out at the bitmap's size. It then calls surfaceCreated itself and waits for the canvas to be
 * posted. Last, it samples pixels of the dark mask, the cleared frame and the green corner lines.
 */
package com.torvora.app.sjkh.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.torvora.app.sjkh.AppResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * NATIVE graphics mode makes Canvas drawing really change bitmap pixels, which the getPixel checks
 * need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = BorderViewTest.BitmapSurfaceView.class)
public class BorderViewTest {

	/** A surface whose canvas draws into an 800x600 bitmap. */
	@Implements(SurfaceView.class)
	public static class BitmapSurfaceView extends ShadowSurfaceView {
		/**
		 * Same size as the layout below, so view and bitmap coordinates match.
		 */
		final Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		/**
		 * Counts down once, on the first posted canvas.
		 */
		final CountDownLatch posted = new CountDownLatch(1);
		private final SurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				// A new Canvas over the same bitmap on each lock, so every frame drawn lands in
				// it.
				return new Canvas(bitmap);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				posted.countDown();
			}
		};

		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	@Test
	public void drawsMaskClearFrameAndGreenCorners() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		View screen = LayoutInflater.from(context).inflate(AppResources.Layout.svideo_activity_main, null);
		BorderView view = (BorderView) screen.findViewById(AppResources.Id.green_frame_view);
		// Laid out by hand, since an inflated view that is never attached has no size.
		view.layout(0, 0, 800, 600);

		view.surfaceCreated(view.getHolder());
		BitmapSurfaceView surface = Shadow.extract(view);
		// The timed await lets the drawing finish on whatever thread does it; a false result fails
		// the test instead of hanging it.
		assertTrue(surface.posted.await(5, TimeUnit.SECONDS));
		Bitmap b = surface.bitmap;

		// dark mask outside the frame
		assertEquals(Color.argb(100, 0, 0, 0), b.getPixel(20, 20));
		assertEquals(Color.argb(100, 0, 0, 0), b.getPixel(780, 580));
		// cleared 675x450 frame at (63,75)-(737,525)
		assertEquals(Color.TRANSPARENT, b.getPixel(400, 300));
		assertEquals(Color.TRANSPARENT, b.getPixel(100, 500));
		// eight corner lines, 50 px long
		int[][] onLines = {{63, 110}, {100, 75}, {737, 110}, {700, 75}, {63, 490}, {100, 525}, {737, 490}, {700, 525}};
		for (int[] p : onLines) {
			assertEquals(p[0] + "," + p[1], Color.GREEN, b.getPixel(p[0], p[1]));
		}
		// the lines end 50 px from their corner
		assertEquals(Color.TRANSPARENT, b.getPixel(63, 140));
		assertEquals(Color.TRANSPARENT, b.getPixel(130, 75));
	}
}
