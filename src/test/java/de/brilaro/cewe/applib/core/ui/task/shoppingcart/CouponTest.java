package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import java.util.concurrent.atomic.AtomicReference;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.UIS_CheckoutExpress;
import de.brilaro.cewe.applib.core.ui.task.fulfillment.OrderSuccessActivity;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.couponDelivery.FormCoupon;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ProductFlow;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.printcreative.CreativePrintFlowTest;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.cart.ViewTotalNTerms;
import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.i18n.Money;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class CouponTest extends AppStart {

	/**
	 * In the checkout of the poster (12.99, shipping 4.95) a code XTCI doesn't know is refused with the screen's message;
	 * WELCOME10 (10 % off the articles at XTCI) shows its discount and the lower total; buy is refused until the terms are
	 * accepted, and the order is placed at XTCI at the discounted total. The next product's checkout has no voucher.
	 */
	@Test
	public void aCouponLowersTheTotalAndTheOrderOnlyWithTheTermsAccepted() throws Exception {
		UIController ui = ProductFlow.up();
		ShoppingCartTest.posterInCart();
		CheckoutTest.newCustomer();
		((CWMCart) ui.getCEWE().getModule(CWMCart.class)).commit();
		UIStates.setGoing(UIStates.UIDirection.Forward, ui, () -> new UIS_CheckoutExpress(ui, true));
		CheckoutTest.payByInvoice();
		assertTrue("total", AppStart.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing() && shown(ui, money(ui, 1794)) != null));

		redeem(ui, "NOPE");
		assertTrue("refused", AppStart.runUntil(() -> shown(ui, ui.getActivity().getString(R.string.libcewe_error_xtci_66)) != null));
		redeem(ui, "WELCOME10");
		assertTrue("discount", AppStart.runUntil(() -> shown(ui, "-" + money(ui, 130)) != null && shown(ui, money(ui, 1664)) != null));

		// buy without the terms accepted: no order
		AppStart.findView(ui, ViewButtonNavigationBottomBar.class).findViewById(R.id.next_button).performClick();
		assertNull(shadowOf(ui.getActivity()).peekNextStartedActivity());
		Activity transfer = CheckoutTest.buy(ui);
		AtomicReference<Intent> success = new AtomicReference<>();
		assertTrue("order success", AppStart.runUntil(() -> CheckoutTest.started(transfer, OrderSuccessActivity.class, success)));
		XTCIFulfillmentProcessor.PurchaseResult result = (XTCIFulfillmentProcessor.PurchaseResult) success.get().getSerializableExtra("extra_purchase_result");
		assertEquals(1664, result.getPurchases().get(0).getBillSum().getValue());

		// the next product, made from the start screen after the order: its checkout has no voucher unless one is entered again
		UIController next = AppStart.launch();
		ProductFlow.until(next, "start screen", () -> next.getCurrentUIS() instanceof UIS_MainStart);
		CreativePrintFlowTest.inCart(next);
		ProductFlow.tap(next, next.getActivity().getString(R.string.button_next));
		ProductFlow.until(next, "checkout total", () -> next.getCurrentUIS() instanceof UIS_CheckoutExpress && AppStart.findView(next, ViewTotalNTerms.class) != null
				&& shown(next, ui.getActivity().getString(R.string.c_voucher_text)) != null);
		assertNull("voucher carried over", shown(next, "-" + money(next, 10)));
	}

	/** Opens the coupon entry from the checkout's link, or uses the one still open, and checks the code. */
	private static void redeem(UIController ui, String code) throws Exception {
		for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && AppStart.findView(d.getWindow().getDecorView(), FormCoupon.class) == null) d.dismiss();
		if (shown(ui, ui.getActivity().getString(R.string.coupon_check)) == null) AppStart.click(ui.getActivity().getWindow().getDecorView(), ui.getActivity().getString(R.string.c_voucher_text));
		assertTrue("coupon entry", AppStart.runUntil(() -> shown(ui, ui.getActivity().getString(R.string.coupon_check)) != null));
		View entry = shown(ui, ui.getActivity().getString(R.string.coupon_check)).getRootView();
		AppStart.findView(entry, FormCoupon.class).getTextInputCouponCode().getEditText().setText(code);
		AppStart.click(entry, ui.getActivity().getString(R.string.coupon_check));
	}

	/** The view showing the text, in the screen or a dialog open over it. */
	static View shown(UIController ui, String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			View v = d.isShowing() ? AppStart.findText(d.getWindow().getDecorView(), text) : null;
			if (v != null) return v;
		}
		return AppStart.findText(ui.getActivity().getWindow().getDecorView(), text);
	}

	private static String money(UIController ui, long cents) {
		return Formatter.formatMoney(ui.getActivity(), Money.moneyOf(CurrencyCode.EUR, cents));
	}
}
