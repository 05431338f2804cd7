/*
 * Lists the checkout's projects, then a coupon section, then the totals with terms and the buy
 * button. All of these are built anew from a cart model. Deleting a coupon rewrites the coupon
 * data in the cart module's properties and calls the checkout's update(). Changing one calls
 * update() only. The totals view is kept so that the buy button can be enabled later.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.cart;

import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.ExpressCheckout;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelCart;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelProject;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.couponDelivery.ViewControllerCoupon;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.xtci.model.CouponData;
import de.brilaro.core.i18n.Money;
import de.brilaro.shoppingcart.CostType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The checkout's cart: the ordered projects, the coupons put on the order, then the totals and
 * terms. A coupon entered or removed prices the checkout anew.
 */
public class ViewExpressCheckoutShoppingCart extends LinearLayout {

	private final UIController mController;
	private final ExpressCheckout mExpressCheckout;
	private final boolean mOrderAtHomeBinding;
	private ViewTotalNTerms mViewTotal;

	public ViewExpressCheckoutShoppingCart(UIController controller, ExpressCheckout expressCheckout, boolean orderAtHomeBinding) {
		super(controller.getContext());
		mController = controller;
		mExpressCheckout = expressCheckout;
		mOrderAtHomeBinding = orderAtHomeBinding;
		setOrientation(VERTICAL);
	}

	public void setModel(ModelCart model, ViewTotalNTerms.TermsAndBuyListener listener) {
		// Each call rebuilds every child. The totals view created earlier is replaced, so
		// references obtained before from getViewTotal() no longer show.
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
		addView(createCoupons(model));
		// A null model still gets a coupon section and a totals view, built with a null calculated
		// cart.
		mViewTotal = new ViewTotalNTerms(getContext(), model != null ? model.getCalculatedCart() : null, mOrderAtHomeBinding, listener);
		addView(mViewTotal);
	}

	private ViewControllerCoupon createCoupons(ModelCart model) {
		ViewControllerCoupon coupons = new ViewControllerCoupon(getContext());
		coupons.setListener(new ViewControllerCoupon.IViewCoupon() {
			@Override
			public void onDeleteCoupon(String code) {
				CEWECartProperties props = mController.getCEWE().getModule(CWMCart.class).getProperties();
				List<CouponData> kept = new ArrayList<>();
				// Null coupon data is read as an empty list, so deleting then stores an empty
				// list. All entries whose campaign code equals the given code are dropped.
				for (CouponData d : props.getCouponData() == null ? kept : props.getCouponData()) {
					if (!d.getCampaign().getCode().equals(code)) {
						kept.add(d);
					}
				}
				props.setCouponData(kept);
				// The checkout is priced again only after the properties hold the reduced list.
				mExpressCheckout.update();
			}

			@Override
			public void onChangeCoupon() {
				mExpressCheckout.update();
			}
		});
		if (model != null && model.getCalculatedCart() != null) {
			// XTCI tells the discount of all coupons together: a single coupon is shown with it
			List<String> codes = new CEWECartProperties(model.getCalculatedCart().getOriginalCart().getProperties()).getCouponCodes();
			Money discount = model.getCalculatedCart().getCost(CostType.DISCOUNT).getGross();
			Map<String, Money> byCode = new LinkedHashMap<>();
			for (String code : codes) {
				// Only the overall discount is known. One code gets it; with two or more, each
				// code maps to null. For example, codes [A, B] give {A: null, B: null}.
				byCode.put(code, codes.size() == 1 ? discount : null);
			}
			coupons.setPrice(byCode);
		}
		return coupons;
	}

	public ViewTotalNTerms getViewTotal() {
		return mViewTotal;
	}

	public void enableBtnBuy() {
		// Before the first setModel there is no totals view, and the call does nothing.
		if (mViewTotal != null) {
			mViewTotal.enableBtnBuy();
		}
	}
}
