package de.brilaro.cewe.applib.core.ui.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

/**
 * Action bar timeline of an assistant: one dot per step (labelled with the step's string
 * resource), joined by a line; the steps up to the progress are drawn filled.
 */
public class ViewTimeLine extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mDotRadius;
	private String[] mLabels = new String[0];
	private int mTextColor = Color.BLACK;
	private float mProgress;
	private ValueAnimator mAnimator;

	public ViewTimeLine(Context context) {
		super(context);
		mDotRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setTextColor(int color) {
		mTextColor = color;
		invalidate();
	}

	/**
	 * @param labels string resource ids of the steps, in order
	 */
	public void setDots(int[] labels) {
		mLabels = new String[labels.length];
		for (int i = 0; i < labels.length; i++) {
			mLabels[i] = getResources().getString(labels[i]);
		}
		invalidate();
	}

	/**
	 * Moves the progress to the given step (0 = first) in a short animation.
	 */
	public void setProgressSmoothly(int step) {
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		mAnimator = ValueAnimator.ofFloat(mProgress, step);
		mAnimator.addUpdateListener(a -> {
			mProgress = (float) a.getAnimatedValue();
			invalidate();
		});
		mAnimator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int n = mLabels.length;
		if (n == 0) {
			return;
		}
		float step = (float) getWidth() / n;
		float y = getHeight() / 3f;
		mPaint.setColor(mTextColor);
		mPaint.setStrokeWidth(mDotRadius / 2);
		if (n > 1) {
			canvas.drawLine(step / 2, y, step / 2 + step * Math.min(mProgress, n - 1), y, mPaint);
		}
		for (int i = 0; i < n; i++) {
			float x = step / 2 + step * i;
			mPaint.setStyle(i <= mProgress ? Paint.Style.FILL : Paint.Style.STROKE);
			canvas.drawCircle(x, y, mDotRadius, mPaint);
			mPaint.setStyle(Paint.Style.FILL);
			canvas.drawText(mLabels[i], x, y + mDotRadius + mPaint.getTextSize(), mPaint);
		}
	}
}
