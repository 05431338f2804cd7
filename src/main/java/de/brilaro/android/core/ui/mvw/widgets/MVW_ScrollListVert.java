/*
 * Stacks items in a vertically scrolling column. A ScrollView, stretched to fill its viewport,
 * holds a vertical LinearLayout. Each item takes the full width and the height of its content.
 */
package de.brilaro.android.core.ui.mvw.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * The items one below the other, scrolling vertically.
 */
public class MVW_ScrollListVert<A extends BaseAdapter> extends MVW_BasicScrollList<A> {

	public MVW_ScrollListVert(Context context) {
		super(context, LinearLayout.VERTICAL);
	}

	@Override
	protected ViewGroup createScroller(Context context) {
		ScrollView scroller = new ScrollView(context);
		scroller.setFillViewport(true);
		return scroller;
	}

	@Override
	protected ViewGroup createContent(Context context) {
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		return content;
	}

	@Override
	public ViewGroup.LayoutParams getLayoutParamsFor(View child, int position) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Only items after the first get the gap as a top margin, so gaps fall between items and
		// never above the first.
		lp.topMargin = position > 0 ? getPaddingBetweenChildren() : 0;
		return lp;
	}
}
