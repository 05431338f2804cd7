package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A row of the start screen on tablets: two tiles side by side, each taking half the width (an
 * empty right half keeps the left tile at half width).
 */
public class StartscreenTilesRow extends LinearLayout {
	private final FrameLayout mLeft;
	private final FrameLayout mRight;

	public StartscreenTilesRow(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		mLeft = new FrameLayout(context);
		mRight = new FrameLayout(context);
		addView(mLeft, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		addView(mRight, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
	}

	/** @param lp the tile's margins; it fills the half's width */
	public void setLeftSide(View tile, ViewGroup.MarginLayoutParams lp) {
		setSide(mLeft, tile, lp);
	}

	public void setRightSide(View tile, ViewGroup.MarginLayoutParams lp) {
		setSide(mRight, tile, lp);
	}

	private static void setSide(FrameLayout side, View tile, ViewGroup.MarginLayoutParams lp) {
		side.removeAllViews();
		final FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, lp.height);
		flp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin);
		side.addView(tile, flp);
	}
}
