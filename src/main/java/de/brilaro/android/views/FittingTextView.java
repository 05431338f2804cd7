package de.brilaro.android.views;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A single line of text that shrinks its text size until the text fits its width (or the maximum
 * text width, if set), down to half the size it was given, or to the minimum size set.
 */
public class FittingTextView extends AppCompatTextView {
	private int mMaxTextWidth = Integer.MAX_VALUE;
	private float mRequestedSize;
	private float mMinSize = -1;
	private boolean mFitting;

	public FittingTextView(Context context) {
		this(context, null);
	}

	public FittingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMaxLines(1);
		mRequestedSize = getTextSize();
	}

	/** The width in pixels the text may take at most. */
	public void setMaxTextWidth(int maxTextWidth) {
		mMaxTextWidth = maxTextWidth;
		requestLayout();
	}

	/**
	 * The text takes sizeSp (never above maxSp) and shrinks down to minSp to fit.
	 */
	public void setFontSize(float minSp, float maxSp, float sizeSp) {
		setTextSize(minSp, maxSp, sizeSp);
	}

	public void setTextSize(float minSp, float maxSp, float sizeSp) {
		mMinSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, minSp, getResources().getDisplayMetrics());
		setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.min(sizeSp, maxSp));
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		if (!mFitting) {
			mRequestedSize = getTextSize();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int available = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? mMaxTextWidth : Math.min(mMaxTextWidth, MeasureSpec.getSize(widthMeasureSpec));
		available -= getCompoundPaddingLeft() + getCompoundPaddingRight();
		float size = mRequestedSize;
		if (available > 0 && getText().length() > 0) {
			TextPaint paint = new TextPaint(getPaint());
			String text = getText().toString();
			paint.setTextSize(size);
			float min = mMinSize >= 0 ? mMinSize : mRequestedSize / 2;
			while (paint.measureText(text) > available && size - 1f >= min) {
				size -= 1f;
				paint.setTextSize(size);
			}
		}
		if (size != getTextSize()) {
			mFitting = true;
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			mFitting = false;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
