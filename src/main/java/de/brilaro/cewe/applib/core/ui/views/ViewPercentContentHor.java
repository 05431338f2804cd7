package de.brilaro.cewe.applib.core.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

/**
 * Centers its content horizontally and limits its width to a share of its own width: one share in
 * portrait, another in landscape, so content does not stretch over a wide screen.
 */
@SuppressLint("ViewConstructor")
public class ViewPercentContentHor extends ViewGroup {

	public static class ContentParams {
		/** share of the width in portrait, 0..1 */
		public float widthPercentPortrait = 1f;
		/** share of the width in landscape, 0..1 */
		public float widthPercentLandscape = 1f;
	}

	private final View mContent;
	private final ContentParams mParams;

	public ViewPercentContentHor(Context context, View content, ContentParams params) {
		super(context);
		mContent = content;
		mParams = params;
		addView(content);
	}

	private float getPercent() {
		final boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		return landscape ? mParams.widthPercentLandscape : mParams.widthPercentPortrait;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		final int contentWidth = Math.round(width * getPercent());
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// the content may be as high as it likes where the parent scrolls
		final int childHeightSpec = heightMode == MeasureSpec.UNSPECIFIED ? heightMeasureSpec
				: MeasureSpec.makeMeasureSpec(height, heightMode == MeasureSpec.EXACTLY && mContent.getLayoutParams() != null
				&& mContent.getLayoutParams().height == LayoutParams.WRAP_CONTENT ? MeasureSpec.AT_MOST : heightMode);
		mContent.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), childHeightSpec);
		final int measuredHeight = heightMode == MeasureSpec.EXACTLY ? height : mContent.getMeasuredHeight();
		setMeasuredDimension(width, measuredHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int left = (r - l - mContent.getMeasuredWidth()) / 2;
		mContent.layout(left, 0, left + mContent.getMeasuredWidth(), mContent.getMeasuredHeight());
	}
}
