// Stands in for the maker's native raster output (bellerophon): a bitmap of the given size and a
// transformation from document units to its pixels, drawn into with Android's Canvas.
package de.brilaro.bellerophonjni.api;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

public class ImageOutputContext implements AutoCloseable {
	public enum ColorFormat {
		RGBA,
		ALPHA
	}

	private final Bitmap mBitmap;
	private final Matrix mBase = new Matrix();
	private final Matrix mMatrix = new Matrix();

	public ImageOutputContext(int width, int height, ColorFormat format) {
		this(width, height, 1, format);
	}

	/**
	 * A bitmap of ceil(width * scale) x ceil(height * scale) pixels for a document of width x height.
	 */
	public ImageOutputContext(double width, double height, double scale, ColorFormat format) {
		int w = Math.max(1, (int) Math.ceil(width * scale));
		int h = Math.max(1, (int) Math.ceil(height * scale));
		mBitmap = Bitmap.createBitmap(w, h, format == ColorFormat.ALPHA ? Bitmap.Config.ALPHA_8 : Bitmap.Config.ARGB_8888);
		mBase.setScale((float) scale, (float) scale);
		mMatrix.set(mBase);
	}

	/**
	 * The transformation from document units, applied after the context's own scale.
	 */
	public void setMatrix(Matrix m) {
		mMatrix.set(m);
		mMatrix.postConcat(mBase);
	}

	/**
	 * A canvas on the bitmap with the transformation set.
	 */
	public Canvas canvas() {
		Canvas c = new Canvas(mBitmap);
		c.setMatrix(mMatrix);
		return c;
	}

	public Bitmap createBitmap() {
		return mBitmap.copy(mBitmap.getConfig(), true);
	}

	@Override
	public void close() {
	}
}
