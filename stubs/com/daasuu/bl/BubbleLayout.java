// Stands in for com.daasuu.bl.BubbleLayout of the BubbleLayout library (not served on Maven
// Central): a FrameLayout drawn as a rounded bubble with an arrow on one side; the content is
// padded off the arrow. Only the members BubblePopupWindow uses.
package com.daasuu.bl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.FrameLayout;

public class BubbleLayout extends FrameLayout {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();
	private final float mArrowWidth;
	private final float mArrowHeight;
	private final float mArrowPosition;
	private float mCornersRadius;
	private ArrowDirection mArrowDirection = ArrowDirection.LEFT;

	public BubbleLayout(Context context) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		mArrowWidth = 8 * density;
		mArrowHeight = 8 * density;
		mArrowPosition = 12 * density;
		mPaint.setColor(Color.WHITE);
		setWillNotDraw(false);
		updatePadding();
	}

	public void setCornersRadius(float radius) {
		mCornersRadius = radius;
		invalidate();
	}

	public ArrowDirection getArrowDirection() {
		return mArrowDirection;
	}

	public void setArrowDirection(ArrowDirection direction) {
		mArrowDirection = direction;
		updatePadding();
	}

	public float getArrowPosition() {
		return mArrowPosition;
	}

	public float getArrowWidth() {
		return mArrowWidth;
	}

	/**
	 * Every side but the arrow's is set to 0 and the arrow side gets the arrow height, so padding
	 * set on the view before is lost; the library instead adds the arrow's size to the padding
	 * already there.
	 */
	private void updatePadding() {
		int h = (int) mArrowHeight;
		setPadding(mArrowDirection == ArrowDirection.LEFT ? h : 0, mArrowDirection == ArrowDirection.TOP ? h : 0,
				mArrowDirection == ArrowDirection.RIGHT ? h : 0, mArrowDirection == ArrowDirection.BOTTOM ? h : 0);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		RectF r = new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		mPath.reset();
		mPath.addRoundRect(r, mCornersRadius, mCornersRadius, Path.Direction.CW);
		float a = mArrowPosition, w = mArrowWidth;
		switch (mArrowDirection) {
			case LEFT: triangle(r.left, r.top + a, 0, r.top + a + w / 2, r.left, r.top + a + w); break;
			case RIGHT: triangle(r.right, r.top + a, getWidth(), r.top + a + w / 2, r.right, r.top + a + w); break;
			case TOP: triangle(r.left + a, r.top, r.left + a + w / 2, 0, r.left + a + w, r.top); break;
			case BOTTOM: triangle(r.left + a, r.bottom, r.left + a + w / 2, getHeight(), r.left + a + w, r.bottom); break;
		}
		canvas.drawPath(mPath, mPaint);
		super.onDraw(canvas);
	}

	private void triangle(float x1, float y1, float x2, float y2, float x3, float y3) {
		mPath.moveTo(x1, y1);
		mPath.lineTo(x2, y2);
		mPath.lineTo(x3, y3);
		mPath.close();
	}
}
