package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static de.brilaro.cewe.applib.core.ui.form.model.FieldName.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import java.util.concurrent.atomic.AtomicReference;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.ui.form.FormAddress;
import de.brilaro.cewe.applib.core.ui.form.model.FieldName;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.UIS_CheckoutExpress;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Payment;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.cart.ViewTotalNTerms;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ViewExpressOverview;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.payment.PaymentSelectionAdapter;
import de.brilaro.cewe.applib.core.ui.task.fulfillment.OrderPreparationActivity;
import de.brilaro.cewe.applib.core.ui.task.fulfillment.OrderSuccessActivity;
import de.brilaro.cewe.applib.core.ui.task.my_account.MyAccountTest;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ProductFlow;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.printcreative.CreativePrintFlowTest;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.cewe.xtci.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class CheckoutTest extends AppStart {

	/**
	 * A creative print in the cart, its checkout button, a new customer registers: in the checkout enter the billing address, pay by invoice
	 * (the overview names it), choose the delivery (only mail: the print has no other price), accept the terms and buy; the order transfer
	 * places the order at XTCI and the success screen says it is placed. The next start's cart holds only the print made then.
	 */
	@Test
	public void buyingByInvoicePlacesTheOrderAtXtci() throws Exception {
		UIController ui = ProductFlow.up();
		CreativePrintFlowTest.inCart(ui);
		// the cart's checkout button (its word); the checkout's login, where a new customer registers
		ProductFlow.tap(ui, ui.getActivity().getString(R.string.button_next));
		ProductFlow.until(ui, "checkout", () -> ui.getCurrentUIS() instanceof UIS_CheckoutExpress);
		MyAccountTest.register(ui);
		XTCIService xtci = AbsApplicationCewe.getXtciService(ui.getActivity());
		payByInvoice();
		// the delivery: the data offers the print by mail only; the customer takes it, to the billing address
		String invoice = RunningApp.offMain(() -> PaymentSelectionAdapter.name(ui.getActivity(), new Payment(PaymentMethod.BILL, null, null)));
		assertTrue("overview", AppStart.runUntil(() -> inDialog(RecyclerView.class) == null && AppStart.findView(ui, ViewTotalNTerms.class) != null
				&& AppStart.findText(AppStart.findView(ui, ViewExpressOverview.class), invoice) != null));
		// its tool bar names it and leads up
		androidx.appcompat.widget.Toolbar bar = AppStart.findView(ui, androidx.appcompat.widget.Toolbar.class);
		assertEquals(ui.getActivity().getString(R.string.nav_checkout), String.valueOf(bar.getTitle()));
		assertTrue(bar.getNavigationIcon() != null);
		AppStart.click(ui.getActivity().getWindow().getDecorView(), ui.getActivity().getString(R.string.shipping));
		assertTrue("delivery", AppStart.runUntil(() -> inDialog(RadioGroup.class) != null && inDialog(RadioGroup.class).getChildCount() > 0));
		for (int i = 0; i < inDialog(RadioGroup.class).getChildCount(); i++) {
			assertTrue(((CompoundButton) inDialog(RadioGroup.class).getChildAt(i)).getText().toString().startsWith(ui.getActivity().getString(R.string.delivery_format_mail_oder)));
		}
		inDialog(RadioGroup.class).getChildAt(0).performClick();
		next();
		String toBilling = ui.getActivity().getString(R.string.checkout_send_to_billing_address);
		assertTrue("shipping address", AppStart.runUntil(() -> inDialog(RadioGroup.class) != null && AppStart.findText(inDialog(RadioGroup.class), toBilling) instanceof CompoundButton
				&& ((CompoundButton) AppStart.findText(inDialog(RadioGroup.class), toBilling)).isChecked()));
		next();
		AppCompatActivity done = placed(buy(ui));
		String orderId = ((XTCIFulfillmentProcessor.PurchaseResult) done.getIntent().getSerializableExtra("extra_purchase_result")).getPurchases().get(0).getOrderId();
		assertEquals(1, RunningApp.offMain(() -> xtci.getOrderInfo(orderId)).getOrders().size());
		assertNotNull(AppStart.findText(done.getWindow().getDecorView(), orderId));
		UIController next = AppStart.launch();
		ProductFlow.until(next, "start screen", () -> next.getCurrentUIS() instanceof UIS_MainStart);
		ProductFlow.inCart(CreativePrintFlowTest.inCart(next).getProject().getId());
	}

	/** From the order transfer on: the success screen says the order is placed (its payment not left open); gives the success screen. */
	public static AppCompatActivity placed(Activity transfer) throws Exception {
		AtomicReference<Intent> success = new AtomicReference<>();
		assertTrue("order success", AppStart.runUntil(() -> started(transfer, OrderSuccessActivity.class, success)));
		assertFalse("payment left open", ((XTCIFulfillmentProcessor.PurchaseResult) success.get().getSerializableExtra("extra_purchase_result")).isLatePayment());
		AppCompatActivity done = Robolectric.buildActivity(OrderSuccessActivity.class, success.get()).setup().get();
		assertTrue(AppStart.runUntil(() -> done.getString(R.string.sc_completed_order_confirmation).equals(String.valueOf(done.getSupportActionBar().getTitle()))));
		assertNull("one state only", AppStart.findText(done.getWindow().getDecorView(), done.getString(R.string.sc_completed_order_intake)));
		return done;
	}

	/** A new customer, registered without an address, logged in. */
	public static XTCIService newCustomer() throws Exception {
		return RunningApp.offMain(() -> {
			XTCIService x = AbsApplicationCewe.getXtciService(RuntimeEnvironment.getApplication());
			User u = new User();
			u.setLogin(new InnerElementString("buyer@example.com"));
			u.setPwd(new InnerElementString("secret-123"));
			x.insertUser(u);
			x.login("buyer@example.com", "secret-123");
			return x;
		});
	}

	/** The checkout asks for the billing address: the customer enters it (in Germany), then pays by the first offered, the invoice. */
	public static void payByInvoice() throws Exception {
		address();
		invoice();
	}

	/** The checkout asks for the billing address: the customer enters it (in Germany). */
	public static void address() throws Exception {
		assertTrue("address", AppStart.runUntil(() -> inDialog(FormAddress.class) != null && inDialog(FormAddress.class).isLoaded()));
		FormAddress form = inDialog(FormAddress.class);
		form.setFieldValue(COUNTRY, "DE");
		assertTrue(AppStart.runUntil(form::isLoaded));
		String[] typed = {"Erika", "Muster", "Hauptstrasse", "1", "10115", "Berlin"};
		FieldName[] fields = {FIRSTNAME, LASTNAME, STREET, HOUSE_NO, ZIP, CITY};
		for (int i = 0; i < typed.length; i++) form.setFieldValue(fields[i], typed[i]);
		ShadowDialog.getLatestDialog().findViewById(R.id.fullscreen_dialog_ok_button).performClick();
	}

	/** The payment the checkout asks for: the first offered, the invoice. */
	public static void invoice() throws Exception {
		pay(null);
	}

	/** The payment the checkout asks for: the one of the name (null: the first offered). */
	public static void pay(String name) throws Exception {
		assertTrue("payment", AppStart.runUntil(() -> inDialog(RecyclerView.class) != null && inDialog(RecyclerView.class).getChildCount() > 0));
		if (name == null) inDialog(RecyclerView.class).getChildAt(0).performClick();
		else AppStart.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), name);
		ShadowDialog.getLatestDialog().findViewById(R.id.next_button).performClick();
	}

	/** Accepts the terms and presses buy on the checkout as it shows once it needs nothing more; gives the order transfer. */
	public static Activity buy(UIController ui) throws Exception {
		AtomicReference<Intent> order = new AtomicReference<>();
		ProductFlow.until(ui, "order transfer", () -> {
			ViewTotalNTerms terms = AppStart.findView(ui, ViewTotalNTerms.class);
			if (ShadowDialog.getLatestDialog().isShowing() || terms == null) return false;
			for (int i = 0; i < terms.getChildCount(); i++) if (terms.getChildAt(i) instanceof CheckBox) ((CheckBox) terms.getChildAt(i)).setChecked(true);
			AppStart.findView(ui, ViewButtonNavigationBottomBar.class).findViewById(R.id.next_button).performClick();
			return started(ui.getActivity(), OrderPreparationActivity.class, order);
		});
		return Robolectric.buildActivity(OrderPreparationActivity.class, order.get()).setup().get();
	}

	/** Taps the shown dialog's next button (its toolbar's where it shows full screen). */
	static void next() {
		Dialog d = ShadowDialog.getLatestDialog();
		View button = d.findViewById(R.id.next_button);
		(button != null ? button : d.findViewById(R.id.fullscreen_dialog_ok_button)).performClick();
	}

	static <V extends View> V inDialog(Class<V> type) {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? null : AppStart.findView(d.getWindow().getDecorView(), type);
	}

	/** Whether the activity started one of the type (kept in into). */
	public static boolean started(Activity from, Class<?> type, AtomicReference<Intent> into) {
		Intent i = shadowOf(from).getNextStartedActivity();
		if (i != null && type.getName().equals(i.getComponent().getClassName())) into.set(i);
		return into.get() != null;
	}
}
