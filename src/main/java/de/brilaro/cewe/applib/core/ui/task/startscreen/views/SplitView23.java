package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Two sides next to each other in a set ratio (e.g. 2:3), stacked on top of each other on a screen
 * higher than wide. Other children added directly lie over both sides.
 */
public class SplitView23 extends FrameLayout {
	private final LinearLayout mSides;
	private final LinearLayout mLeft;
	private final LinearLayout mRight;

	public SplitView23(Context context) {
		super(context);
		mSides = new LinearLayout(context);
		mLeft = new LinearLayout(context);
		mLeft.setOrientation(LinearLayout.VERTICAL);
		mRight = new LinearLayout(context);
		mRight.setOrientation(LinearLayout.VERTICAL);
		mSides.addView(mLeft);
		mSides.addView(mRight);
		addView(mSides, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setSplitRatio(1, 1);
	}

	/**
	 * The share of the left and the right side.
	 */
	public void setSplitRatio(int left, int right) {
		boolean horizontal = getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels;
		mSides.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		mLeft.setLayoutParams(sideParams(horizontal, left));
		mRight.setLayoutParams(sideParams(horizontal, right));
	}

	private static LinearLayout.LayoutParams sideParams(boolean horizontal, int weight) {
		return horizontal
				? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight)
				: new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, weight);
	}

	/**
	 * Replaces the left side's content; weight is the content's share of its side.
	 */
	public void setLeftSideContent(View content, int weight) {
		setSideContent(mLeft, content, weight);
	}

	/**
	 * Replaces the right side's content; weight is the content's share of its side.
	 */
	public void setRightSideContent(View content, int weight) {
		setSideContent(mRight, content, weight);
	}

	private static void setSideContent(LinearLayout side, View content, int weight) {
		side.removeAllViews();
		if (content.getParent() instanceof ViewGroup) {
			((ViewGroup) content.getParent()).removeView(content);
		}
		side.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, weight));
	}
}
