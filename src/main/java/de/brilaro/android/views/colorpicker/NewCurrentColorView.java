package de.brilaro.android.views.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A swatch of the new color (upper half) above the current one (lower half), to compare them.
 */
public class NewCurrentColorView extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mNewColor;
	private final int mCurrentColor;

	public NewCurrentColorView(Context context, int newColor, int currentColor) {
		super(context);
		mNewColor = newColor;
		mCurrentColor = currentColor;
	}

	/** Shows the color as the new one. */
	public void setColor(int color) {
		mNewColor = color;
		invalidate();
	}

	public int getColor() {
		return mNewColor;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final float half = getHeight() / 2f;
		mPaint.setColor(mNewColor);
		canvas.drawRect(0, 0, getWidth(), half, mPaint);
		mPaint.setColor(mCurrentColor);
		canvas.drawRect(0, half, getWidth(), getHeight(), mPaint);
	}
}
