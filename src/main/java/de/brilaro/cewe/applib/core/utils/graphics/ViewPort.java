package de.brilaro.cewe.applib.core.utils.graphics;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * A view of a given size onto content: the content rectangle is scaled to fit the view, keeping
 * its aspect ratio; the inner size is the size the content takes in the view, and the view matrix
 * maps content coordinates to pixels of an inner-sized bitmap.
 */
public class ViewPort {

	private final int mWidth;
	private final int mHeight;
	private final Matrix mViewMatrix = new Matrix();
	private int mInnerWidth;
	private int mInnerHeight;

	public ViewPort(int width, int height) {
		mWidth = width;
		mHeight = height;
		mInnerWidth = Math.max(1, width);
		mInnerHeight = Math.max(1, height);
	}

	/**
	 * Fits the content rectangle, after the page matrix, into the view.
	 *
	 * @param contentRect in content coordinates; mapped by the page matrix in place
	 */
	public void adjustInnerBounds(Matrix pageMatrix, RectF contentRect) {
		pageMatrix.mapRect(contentRect);
		float scale = Math.min(mWidth / Math.max(contentRect.width(), 1e-6f), mHeight / Math.max(contentRect.height(), 1e-6f));
		mViewMatrix.set(pageMatrix);
		mViewMatrix.postTranslate(-contentRect.left, -contentRect.top);
		mViewMatrix.postScale(scale, scale);
		mInnerWidth = Math.max(1, (int) Math.ceil(contentRect.width() * scale));
		mInnerHeight = Math.max(1, (int) Math.ceil(contentRect.height() * scale));
	}

	/**
	 * A copy; content coordinates to inner pixels.
	 */
	public Matrix getViewMatrix() {
		return new Matrix(mViewMatrix);
	}

	/**
	 * Maps the content rectangle to inner pixels in place.
	 */
	public boolean mapRect(RectF rect) {
		return mViewMatrix.mapRect(rect);
	}

	public int getInnerWidth() {
		return mInnerWidth;
	}

	public int getInnerHeight() {
		return mInnerHeight;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}
}
