/*
 * Animates by elapsed time, not by frame count. Each onDraw advances the angle by the uptime since
 * the previous frame times SPEED, then asks for the next frame while the view is visible.
 * onSizeChanged computes the square bounds that onDraw reuses on every frame.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * An indeterminate progress indicator: an arc turning around a faint circle.
 */
public class ProgressWheel extends View {
	/** degrees per second */
	private static final float SPEED = 230f;
	/**
	 * How many degrees the moving bar spans.
	 */
	private static final float ARC = 90f;

	private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mBounds = new RectF();
	private float mAngle;
	private long mLastTime;

	public ProgressWheel(Context context) {
		this(context, null);
	}

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A 4dp stroke in pixels, shared by the bar and the rim.
		final float width = 4 * getResources().getDisplayMetrics().density;
		mBarPaint.setStyle(Paint.Style.STROKE);
		mBarPaint.setStrokeWidth(width);
		mBarPaint.setColor(0xFF5588FF);
		mRimPaint.setStyle(Paint.Style.STROKE);
		mRimPaint.setStrokeWidth(width);
		mRimPaint.setColor(0x22000000);
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The stroke is centred on the arc's path, so insetting by half its width keeps it inside
		// the square.
		final float inset = mBarPaint.getStrokeWidth() / 2;
		// The largest square that fits inside the padding, centred. For example, w=200 and h=100
		// with no padding give size 100, left 50 and top 0.
		final float size = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
		final float left = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - size) / 2;
		final float top = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - size) / 2;
		mBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final long now = SystemClock.uptimeMillis();
		// On the first frame there is no earlier time, so the angle stays at 0. Each 100ms after
		// that adds 23 degrees.
		if (mLastTime != 0) {
			mAngle = (mAngle + SPEED * (now - mLastTime) / 1000f) % 360f;
		}
		mLastTime = now;
		canvas.drawArc(mBounds, 0, 360, false, mRimPaint);
		// Canvas angles start at 3 o'clock, so subtracting 90 makes angle 0 start at 12 o'clock.
		canvas.drawArc(mBounds, mAngle - 90, ARC, false, mBarPaint);
		// A hidden wheel stops asking for new frames.
		if (getVisibility() == VISIBLE) {
			postInvalidateOnAnimation();
		}
	}
}
