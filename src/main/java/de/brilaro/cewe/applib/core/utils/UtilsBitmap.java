package de.brilaro.cewe.applib.core.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.brilaro.wdg.ImageInfo;

import java.io.IOException;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;

/**
 * Bitmap helpers: decoding no larger than needed, tinting, reading an image's size.
 */
public class UtilsBitmap {

	/**
	 * Decodes the resource with the largest power-of-two subsampling that keeps it at least
	 * reqWidth x reqHeight.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * Draws the colour over the (mutable) bitmap in the given mode, e.g. SRC_ATOP to colour its
	 * opaque pixels.
	 */
	public static Bitmap tint(Bitmap bitmap, PorterDuff.Mode mode, int color) {
		Paint paint = new Paint();
		paint.setColorFilter(new PorterDuffColorFilter(color, mode));
		Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		canvas.drawBitmap(copy, 0, 0, paint);
		copy.recycle();
		return bitmap;
	}

	/**
	 * The size of the image the data source holds under the id.
	 *
	 * @throws IOException when it cannot be read or is no image
	 */
	public static ImageInfo getImageInfo(DataSource dataSource, Id id) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Result<Boolean, DSErr> res = DS.read(dataSource, id, in -> {
			BitmapFactory.decodeStream(in, null, options);
			return Result.ok(Boolean.TRUE);
		});
		if (res.hasErr()) {
			throw new IOException("cannot read " + id, res.getErr().asException());
		}
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new IOException("not an image: " + id);
		}
		return new ImageInfo(options.outWidth, options.outHeight);
	}
}
