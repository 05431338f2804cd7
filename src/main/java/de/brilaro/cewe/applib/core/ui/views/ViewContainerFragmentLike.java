package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.UIStates;

/**
 * A main view with sub views, like a list with its details: on tablets the main view shows on the
 * left and the current sub view on the right; on phones one view fills the container and a new
 * sub view slides in (from the right going forward, from the left going back).
 */
public class ViewContainerFragmentLike extends LinearLayout {
	/** share of the width the main view takes on tablets */
	static final float MAIN_WEIGHT = 0.4f;
	private static final long ANIMATION_MILLIS = 250;

	private final boolean mTablet;
	private final FrameLayout mMain;
	private final FrameLayout mSub;
	private boolean mAnimations = true;

	public ViewContainerFragmentLike(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		mTablet = UIProperties.IsScreenTablet();
		mMain = new FrameLayout(context);
		mSub = new FrameLayout(context);
		if (mTablet) {
			addView(mMain, new LayoutParams(0, LayoutParams.MATCH_PARENT, MAIN_WEIGHT));
			addView(mSub, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f - MAIN_WEIGHT));
		} else {
			// on phones both panes are one: the sub views replace the main view
			addView(mSub, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}

	/** true: main view and sub view show side by side */
	public boolean isTabletView() {
		return mTablet;
	}

	public void addMainView(View view) {
		show(mTablet ? mMain : mSub, view, null);
	}

	public void addSubView(View view, UIStates.UIDirection direction) {
		show(mSub, view, direction);
	}

	public void enableAnimations() {
		mAnimations = true;
	}

	public void disableAnimations() {
		mAnimations = false;
	}

	private void show(FrameLayout pane, View view, UIStates.UIDirection direction) {
		pane.removeAllViews();
		pane.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		if (mAnimations && direction != null && pane.getWidth() > 0) {
			final int from = direction == UIStates.UIDirection.Forward ? pane.getWidth() : -pane.getWidth();
			view.setTranslationX(from);
			view.animate().translationX(0).setDuration(ANIMATION_MILLIS).start();
		}
	}
}
