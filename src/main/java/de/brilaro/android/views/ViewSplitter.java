package de.brilaro.android.views;

import android.content.Context;
import android.view.View;

import de.brilaro.android.core.ui.UIProperties;

/**
 * A thin line in the given colour that separates the views of a list.
 */
public class ViewSplitter extends View {
	private final int mThickness = Math.max(1, UIProperties.dipToPix(1));

	public ViewSplitter(Context context, int color) {
		super(context);
		setBackgroundColor(color);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), mThickness);
	}
}
