/*
 * Returns each decoded asset as a BitmapDrawable tied to the context's resources, or null when the
 * asset can't be opened or decoded, so callers must accept a missing image.
 */
package cn.landania.passguard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the keyboard's images from assets, drawn at mdpi size and scaled to the screen density.
 */
final class ImageLoader {
	private Context context = null;

	ImageLoader(Context c) {
		context = c;
	}

	final Drawable LoadScaledImage(String name) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// BitmapFactory scales while decoding from inDensity to inTargetDensity, so a 48 px wide
		// asset decodes 96 px wide on a 320 dpi screen.
		opts.inDensity = DisplayMetrics.DENSITY_MEDIUM;
		opts.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
		try (InputStream in = context.getAssets().open(name)) {
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
			return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
