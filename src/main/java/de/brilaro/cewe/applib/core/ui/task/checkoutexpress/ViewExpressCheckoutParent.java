/*
 * Stacks the checkout view and a waiting layer in one frame, so that the caller can cover the
 * checkout while it works and forward the buy button and pause calls to the checkout view.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

import android.widget.FrameLayout;

import de.brilaro.android.core.ui.dialogs.WaitingView;
import de.brilaro.cewe.applib.core.ui.UIController;

/**
 * The checkout view with a waiting layer over it while the checkout works in the background.
 */
public class ViewExpressCheckoutParent extends FrameLayout {

	private final ViewExpressCheckout mViewExpressCheckout;
	private final WaitingView mWaitingView;

	public ViewExpressCheckoutParent(UIController controller, ExpressCheckout expressCheckout, boolean showUnverifiedDataHints) {
		super(controller.getContext());
		mViewExpressCheckout = new ViewExpressCheckout(controller, expressCheckout, showUnverifiedDataHints);
		addView(mViewExpressCheckout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mWaitingView = new WaitingView(getContext());
		// The waiting view is added after the checkout view, so the frame draws it on top of the
		// checkout and it covers the whole area with MATCH_PARENT.
		addView(mWaitingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public ViewExpressCheckout getViewExpressCheckout() {
		return mViewExpressCheckout;
	}

	public void showWait() {
		mWaitingView.showWait();
	}

	public void hideWait() {
		mWaitingView.hideWait();
	}

	public void enableBtnBuy() {
		mViewExpressCheckout.enableBtnBuy();
	}

	void onPause() {
		mViewExpressCheckout.onPause();
	}
}
