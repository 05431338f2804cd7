package de.brilaro.android.datasourceviewgetter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Helpers for the images of the data source views.
 */
public final class Utils {

	private Utils() {
	}

	/**
	 * The drawable as a bitmap of its own size, its pixels tinted in the color (the drawable's
	 * alpha kept).
	 */
	public static Bitmap colorBitmap(Context context, int drawableRes, int color) {
		Drawable d = ContextCompat.getDrawable(context, drawableRes).mutate();
		int w = Math.max(1, d.getIntrinsicWidth());
		int h = Math.max(1, d.getIntrinsicHeight());
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		d.setBounds(0, 0, w, h);
		d.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		d.draw(canvas);
		return bmp;
	}
}
