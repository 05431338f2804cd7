package de.brilaro.cewe.prints.util;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.MetaTags;

import de.brilaro.core.log.Log;
import de.brilaro.core.math.Vec2f;

import java.io.File;
import java.io.IOException;

import std.Result;
import std.datasource.DS;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

public class UtilWdgBitmap {
	/**
	 * Creates a bitmap with the given fixed size and fits the source with the given matrix.
	 *
	 * @param source the source bitmap
	 * @param matrix the matrix to apply
	 * @param size   the target bitmap size
	 * @return the computed bitmap or an uncaught exception
	 */
	public static IBitmap createTransformedBitmap(Vec2f size, IMatrix matrix, IBitmap source) {
		IGraphics g = source.getGraphics();
		// The size is truncated to whole pixels and uses the source's pixel format.
		IBitmap dst = g.createBitmap((int) size.x, (int) size.y, source.getPixelFormat());
		if (dst == null) {
			// A null bitmap is treated as an allocation failure.
			throw new OutOfMemoryError("Could not create a bitmap with " + size.toString());
		}
		// Clearing to 0 gives areas the source does not cover a defined value.
		dst.eraseColor(0);

		IPaint paint = g.createPaint();

		// Filtering smooths sampling when the matrix scales the source.
		paint.setFilterBitmap(true);

		// smoothens the output of non-rectilinear transforms
		if (!matrix.rectStaysRect()) {
			paint.setAntiAlias(true);
		}

		ICanvas canvas = g.createCanvas(dst);
		canvas.drawBitmap(source, matrix, paint);
		return dst;
	}

	public static Vec2f getSize(IBitmap bitmap) {
		return new Vec2f(bitmap.getWidth(), bitmap.getHeight());
	}

	/**
	 * This will copy the interesting meta data which are going to be lost by decoding and reencoding
	 *
	 * @return true on success, false if anything went wrong
	 */
	public static boolean transferMetaData(DataSourcePool pool, Id src, File dst) throws IOException {
		try {
			Result read = DS.read(pool, src, is -> {
				// Only these tags are copied. Everything else from the source is lost.
				MetaTags.transferTags(is, dst, "Orientation", "ColorSpace");
				return Result.none();
			});
			// The error is logged first. get() then throws on failure, which the catch turns into
			// false.
			read.logErr();
			read.get();
			return true;
		} catch (Throwable th) {
			Log.e(UtilWdgBitmap.class, th);
			return false;
		}
	}
}
