/*
 * Holds at most one content view, tracked in mContentView. Each shorter switchView overload fills
 * in match-parent layout params and animation by default before calling the four-argument one,
 * which removes the old view, adds the new one and fades it in.
 */
package de.brilaro.android.core.ui.layouts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.brilaro.android.core.ui.UIProperties;

/**
 * A frame that shows one content view at a time; switching fades the new view in.
 */
public class LayoutFrame extends FrameLayout {
	private View mContentView;

	public LayoutFrame(Context context) {
		super(context);
	}

	public View getContentView() {
		return mContentView;
	}

	public void switchView(View view) {
		switchView(view, true);
	}

	public void switchView(View view, boolean animate) {
		switchView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT), animate);
	}

	public void switchView(View view, ViewGroup.LayoutParams lp) {
		switchView(view, lp, true);
	}

	/**
	 * Replaces the content view; the old one is removed.
	 */
	public void switchView(View view, ViewGroup.LayoutParams lp, boolean animate) {
		// Passing the current view again does nothing, so it is not faded in a second time.
		if (view == mContentView) {
			return;
		}
		if (mContentView != null) {
			removeView(mContentView);
		}
		mContentView = view;
		// Passing null clears the frame and leaves mContentView null.
		if (view == null) {
			return;
		}
		// A view can have only one parent, so it is taken from its old one before addView.
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		addView(view, lp);
		if (animate) {
			// The fade starts at alpha 0 and runs to 1 over the duration from UIProperties.
			view.setAlpha(0f);
			view.animate().alpha(1f).setDuration(UIProperties.GetAnimationDuration()).start();
		}
	}
}
