package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.form.FormAddress;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.UIS_CheckoutExpress;
import de.brilaro.cewe.applib.core.ui.task.fulfillment.OrderSuccessActivity;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ProductFlow;
import de.brilaro.cewe.cewefotowelt.ui.UIController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class OnlinePaymentTest extends AppStart {

	/**
	 * A customer with a stored (unchecked) address confirms it, pays by PayPal, gives a Payback number (the checkout
	 * shows it as the customer's account at XTCI holds it) and buys: the order transfer opens the
	 * payment page of the order; the page (the customer pays) returns to the app's success address and the order
	 * success shows the order paid.
	 */
	@Test
	public void payingOnlineGoesThroughThePaymentPageToOrderSuccess() throws Exception {
		UIController ui = ProductFlow.up();
		Activity transfer = byPayPal(ui);
		AtomicReference<WebView> page = new AtomicReference<>();
		AppStart.sXtci.setPaymentsTaken(true);
		Intent success = follow(transfer, page);
		assertTrue("the payment page is the stand-in's", shadowOf(page.get()).getLastLoadedUrl().startsWith(AppStart.sXtci.getUrl() + "/payment?"));
		// the payment page's title counts the orders from one: the only order is payment 1 of 1
		Context payment = page.get().getContext();
		while (!(payment instanceof AppCompatActivity)) payment = ((ContextWrapper) payment).getBaseContext();
		CharSequence title = ((AppCompatActivity) payment).getSupportActionBar().getTitle();
		assertTrue(String.valueOf(title), String.valueOf(title).startsWith("Payment 1 of 1"));
		XTCIFulfillmentProcessor.PurchaseResult result = (XTCIFulfillmentProcessor.PurchaseResult) success.getSerializableExtra("extra_purchase_result");
		assertFalse("paid", result.isLatePayment());
	}

	/**
	 * A customer with a stored (unchecked) address confirms it, pays by PayPal, gives a Payback number (the checkout
	 * shows it as the customer's account at XTCI holds it) and buys; gives the order transfer.
	 */
	static Activity byPayPal(UIController ui) throws Exception {
		ShoppingCartTest.posterInCart();
		RunningApp.offMain(() -> {
			AbsApplicationCewe.getXtciService(RuntimeEnvironment.getApplication()).login("customer@example.com", "secret-123");
			return null;
		});
		((CWMCart) ui.getCEWE().getModule(CWMCart.class)).commit();
		UIStates.setGoing(UIStates.UIDirection.Forward, ui, () -> new UIS_CheckoutExpress(ui, true));
		// the checkout asks once to look over the stored address: kept as it is
		assertTrue("address", AppStart.runUntil(() -> CheckoutTest.inDialog(FormAddress.class) != null && CheckoutTest.inDialog(FormAddress.class).isLoaded()));
		ShadowDialog.getLatestDialog().findViewById(R.id.fullscreen_dialog_ok_button).performClick();
		CheckoutTest.pay("PayPal");
		String payback = ui.getActivity().getString(R.string.ec_overview_payback);
		assertTrue("payback", AppStart.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing() && AppStart.findText(ui.getActivity().getWindow().getDecorView(), payback) != null));
		AppStart.click(ui.getActivity().getWindow().getDecorView(), payback);
		View loyalty = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((RadioButton) AppStart.findText(loyalty, "PAYBACK")).setChecked(true);
		((EditText) loyalty.findViewById(R.id.program_id)).setText("1234567891");
		AppStart.click(loyalty, ui.getActivity().getString(R.string.button_ok));
		assertTrue("payback number", AppStart.runUntil(() -> AppStart.findText(ui.getActivity().getWindow().getDecorView(), "1234567891") != null));
		return CheckoutTest.buy(ui);
	}

	/**
	 * From the order transfer on, runs each screen the last one starts, the payment page as the browser follows it
	 * (kept in page), until the order success; a refused payment is given up. Gives the order success.
	 */
	static Intent follow(Activity transfer, AtomicReference<WebView> page) throws Exception {
		AtomicReference<Activity> shown = new AtomicReference<>(transfer);
		AtomicReference<Intent> success = new AtomicReference<>();
		assertTrue("order success", AppStart.runUntil(() -> {
			Intent next = shadowOf(shown.get()).getNextStartedActivity();
			if (next != null && next.getComponent().getClassName().equals(OrderSuccessActivity.class.getName())) success.set(next);
			else if (next != null) shown.set(Robolectric.buildActivity(activityClass(next), next).setup().get());
			if (success.get() != null) return true;
			Dialog refused = ShadowDialog.getLatestDialog();
			if (refused != null && refused.isShowing() && AppStart.findText(refused.getWindow().getDecorView(), shown.get().getString(R.string.message_payment_failed_try_again)) != null) {
				AppStart.click(refused.getWindow().getDecorView(), shown.get().getString(android.R.string.cancel));
			}
			WebView web = AppStart.findView(shown.get().getWindow().getDecorView(), WebView.class);
			if (web != null && page.get() == null && shadowOf(web).getLastLoadedUrl() != null) {
				page.set(web);
				// the browser opens the payment page and follows it back
				shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, returnAddress(shadowOf(web).getLastLoadedUrl()));
			}
			return false;
		}));
		return success.get();
	}

	@SuppressWarnings("unchecked")
	private static Class<Activity> activityClass(Intent i) {
		try {
			return (Class<Activity>) Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Where the page sends the browser back to. */
	private static String returnAddress(String page) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
			c.setInstanceFollowRedirects(false);
			return c.getResponseCode() == 302 ? c.getHeaderField("Location") : page;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
