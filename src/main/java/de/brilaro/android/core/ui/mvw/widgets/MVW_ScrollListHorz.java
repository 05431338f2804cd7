/*
 * Lines items up in a horizontally scrolling row. A HorizontalScrollView, stretched to fill its
 * viewport, holds a horizontal LinearLayout. Each item is as wide as its content and as tall as
 * the row.
 */
package de.brilaro.android.core.ui.mvw.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * The items side by side, scrolling horizontally.
 */
public class MVW_ScrollListHorz<A extends BaseAdapter> extends MVW_BasicScrollList<A> {

	public MVW_ScrollListHorz(Context context) {
		super(context, LinearLayout.HORIZONTAL);
	}

	@Override
	protected ViewGroup createScroller(Context context) {
		HorizontalScrollView scroller = new HorizontalScrollView(context);
		scroller.setFillViewport(true);
		return scroller;
	}

	@Override
	protected ViewGroup createContent(Context context) {
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.HORIZONTAL);
		return content;
	}

	@Override
	public ViewGroup.LayoutParams getLayoutParamsFor(View child, int position) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Only items after the first get the gap as a left margin, so gaps fall between items and
		// never before the first.
		lp.leftMargin = position > 0 ? getPaddingBetweenChildren() : 0;
		return lp;
	}
}
