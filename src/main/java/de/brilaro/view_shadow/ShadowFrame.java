package de.brilaro.view_shadow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame that draws a soft drop shadow around its content: the content sits inside the shadow
 * inset, the shadow fills the inset below the content.
 */
public class ShadowFrame extends FrameLayout {

	private final Rect mShadowInset = new Rect();
	private final Paint mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mShadowAlpha = 255;

	public ShadowFrame(Context context) {
		this(context, null);
	}

	public ShadowFrame(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ShadowFrame(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setWillNotDraw(false);
		mShadowPaint.setColor(Color.WHITE);
	}

	public Rect getShadowInset() {
		return new Rect(mShadowInset);
	}

	/**
	 * The space around the content the shadow may take (px); the shadow is as wide as the smallest
	 * side of it.
	 */
	public void setShadowInset(Rect inset) {
		mShadowInset.set(inset);
		invalidate();
	}

	/**
	 * How dark the shadow is, 0 (none) to 255.
	 */
	public void setShadowAlpha(int alpha) {
		mShadowAlpha = Math.max(0, Math.min(255, alpha));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int radius = Math.min(Math.min(mShadowInset.left, mShadowInset.right), Math.min(mShadowInset.top, mShadowInset.bottom));
		if (mShadowAlpha == 0 || radius <= 0) {
			return;
		}
		mShadowPaint.setShadowLayer(radius, 0, radius / 3f, Color.argb(mShadowAlpha / 2, 0, 0, 0));
		canvas.drawRect(mShadowInset.left, mShadowInset.top, getWidth() - mShadowInset.right, getHeight() - mShadowInset.bottom, mShadowPaint);
	}
}
