/*
 * Checks FaceView's drawing of camera face rectangles and the MediaUtils mapping used for them.
 * Faces are given in the driver's -1000..1000 space. The view is laid out and drawn into a
 * 1000x1000 bitmap, where green outline pixels are located or counted. A second test maps a
 * rectangle through prepareMatrix for a mirrored front camera.
 */
package com.torvora.app.sjkh.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;

import com.torvora.app.sjkh.util.MediaUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceViewTest {

	private static Camera.Face face(int left, int top, int right, int bottom) {
		Camera.Face f = new Camera.Face();
		f.rect = new Rect(left, top, right, bottom);
		return f;
	}

	private static Bitmap draw(FaceView view) {
		Bitmap b = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		return b;
	}

	/**
	 * Loose thresholds, so antialiased outline pixels still count as green.
	 */
	private static boolean green(int pixel) {
		return Color.alpha(pixel) > 150 && Color.green(pixel) > 200 && Color.red(pixel) < 50 && Color.blue(pixel) < 50;
	}

	private static int greenCount(Bitmap b) {
		// Reads all one million pixels in one call instead of one getPixel call each.
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		int n = 0;
		for (int p : px) {
			if (green(p)) n++;
		}
		return n;
	}

	@Test
	public void drawsGivenFacesAtMappedPlacesAndNothingAfterClear() {
		FaceView view = new FaceView(RuntimeEnvironment.getApplication(), null);
		view.layout(0, 0, 1000, 1000);
		// back camera, display rotated 90: driver (x, y) maps to view (500 - y/2, 500 + x/2)
		view.setFaces(new Camera.Face[]{face(-500, -500, 0, 0), face(200, 300, 600, 700)});
		Bitmap b = draw(view);
		// first face: (500,250)-(750,500); second: (150,600)-(350,800)
		int[][] edges = {{500, 375}, {750, 375}, {625, 250}, {625, 500}, {150, 700}, {350, 700}, {250, 600}, {250, 800}};
		for (int[] p : edges) {
			assertTrue(p[0] + "," + p[1], green(b.getPixel(p[0], p[1])));
		}
		// The centres of both outlines stay transparent, so faces are outlined, not filled.
		assertEquals(Color.TRANSPARENT, b.getPixel(625, 375));
		assertEquals(Color.TRANSPARENT, b.getPixel(250, 700));
		// nothing else: two outlines of 5 px
		assertTrue(greenCount(b) < 5 * 2 * (250 + 250 + 200 + 200) + 200);

		view.clearFaces();
		// After clearFaces, a redraw leaves no green pixel at all.
		assertEquals(0, greenCount(draw(view)));
	}

	@Test
	public void frontCameraMappingIsMirrored() {
		Matrix m = new Matrix();
		// front camera, display rotated 90: mirrored, so the driver's top-left quarter lands bottom-right
		MediaUtils.prepareMatrix(m, true, 90, 2000, 1000);
		// On a 2000x1000 view, the driver quarter with x and y both from -1000 to 0 must end at x
		// 1000..2000 and y 500..1000.
		RectF r = new RectF(-1000, -1000, 0, 0);
		m.mapRect(r);
		assertEquals(new RectF(1000, 500, 2000, 1000), r);
	}
}
