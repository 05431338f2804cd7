package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A video's film strip picture that is uncovered from left to right as the upload progresses; the
 * part still to come lies under a grey veil.
 */
public class ViewFilmStripProgress extends View {

	private final int mWidth;
	private final int mHeight;
	private final Paint mVeil = new Paint();
	private Bitmap mBitmap;
	private float mProgress;

	public ViewFilmStripProgress(Context context, int width, int height) {
		super(context);
		mWidth = width;
		mHeight = height;
		mVeil.setColor(Color.argb(160, 128, 128, 128));
	}

	public void setFilmStripBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		invalidate();
	}

	/**
	 * @param progress 0 to 1
	 */
	public void setProgress(float progress) {
		mProgress = Math.max(0f, Math.min(1f, progress));
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(mWidth, mHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, 0, 0, null);
		}
		canvas.drawRect(mWidth * mProgress, 0, mWidth, mHeight, mVeil);
	}
}
