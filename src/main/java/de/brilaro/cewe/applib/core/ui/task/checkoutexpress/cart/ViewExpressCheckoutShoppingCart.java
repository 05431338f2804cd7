package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.cart;

import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.ExpressCheckout;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelCart;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelProject;

/**
 * The checkout's cart: the ordered projects, then the totals and terms.
 */
public class ViewExpressCheckoutShoppingCart extends LinearLayout {

	private final boolean mOrderAtHomeBinding;
	private ViewTotalNTerms mViewTotal;

	public ViewExpressCheckoutShoppingCart(UIController controller, ExpressCheckout expressCheckout, boolean orderAtHomeBinding) {
		super(controller.getContext());
		mOrderAtHomeBinding = orderAtHomeBinding;
		setOrientation(VERTICAL);
	}

	public void setModel(ModelCart model, ViewTotalNTerms.TermsAndBuyListener listener) {
		removeAllViews();
		int pad = UIProperties.dipToPix(12);
		if (model != null) {
			for (ModelProject project : model.getProjects()) {
				ViewOrderProject view = new ViewOrderProject(getContext());
				view.setModel(project);
				view.setPadding(pad, pad, pad, pad);
				addView(view);
			}
		}
		mViewTotal = new ViewTotalNTerms(getContext(), model != null ? model.getCalculatedCart() : null, mOrderAtHomeBinding, listener);
		addView(mViewTotal);
	}

	public ViewTotalNTerms getViewTotal() {
		return mViewTotal;
	}

	public void enableBtnBuy() {
		if (mViewTotal != null) {
			mViewTotal.enableBtnBuy();
		}
	}
}
