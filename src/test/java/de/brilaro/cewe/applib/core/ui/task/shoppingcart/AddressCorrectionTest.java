/*
 * Drives the express checkout through the address check, using the helpers of CheckoutTest and
 * CouponTest. A poster is put in the cart, a customer without an address is registered, and a
 * billing address with the zip 1011 is typed. The test expects the suggestion "10115 Berlin" to be
 * shown, taken and stored at XTCI before the payment list opens. It then reopens the address from
 * the overview, types 20059 Hamburg and expects a suggestion with 20095. Each step polls with
 * AppStart.runUntil before touching the next view.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static de.brilaro.cewe.applib.core.ui.form.model.FieldName.*;

import androidx.recyclerview.widget.RecyclerView;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.form.FormAddress;
import de.brilaro.cewe.applib.core.ui.form.model.FieldName;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.UIS_CheckoutExpress;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ProductFlow;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.xtci.XTCIService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AddressCorrectionTest extends AppStart {

	/**
	 * The billing address entered in the checkout with a mistyped zip: XTCI refuses it and the address check suggests the
	 * zip of the city; the customer takes the suggestion, the corrected address is stored and the checkout goes on to the payment.
	 * An edit of it from the overview is checked the same way.
	 */
	@Test
	public void theAddressChecksSuggestionTakenIsStored() throws Exception {
		UIController ui = ProductFlow.up();
		ShoppingCartTest.posterInCart();
		XTCIService xtci = CheckoutTest.newCustomer();
		((CWMCart) ui.getCEWE().getModule(CWMCart.class)).commit();
		// The customer from newCustomer has no stored address, and the test expects the checkout
		// to open with the address form.
		UIStates.setGoing(UIStates.UIDirection.Forward, ui, () -> new UIS_CheckoutExpress(ui, true));
		assertTrue("address", AppStart.runUntil(() -> CheckoutTest.inDialog(FormAddress.class) != null && CheckoutTest.inDialog(FormAddress.class).isLoaded()));
		FormAddress form = CheckoutTest.inDialog(FormAddress.class);
		// The country is set alone and the form is awaited again, so the other fields are filled
		// only once it reports loaded for DE.
		form.setFieldValue(COUNTRY, "DE");
		assertTrue(AppStart.runUntil(form::isLoaded));
		String[] typed = {"Erika", "Muster", "Hauptstrasse", "1", "1011", "Berlin"};
		// Index-aligned with typed: the zip "1011" is one digit shorter than the 10115 the check
		// is expected to suggest.
		FieldName[] fields = {FIRSTNAME, LASTNAME, STREET, HOUSE_NO, ZIP, CITY};
		for (int i = 0; i < typed.length; i++) form.setFieldValue(fields[i], typed[i]);
		// The full-screen dialog's OK button submits the form.
		ShadowDialog.getLatestDialog().findViewById(R.id.fullscreen_dialog_ok_button).performClick();

		// The street line and the zip-city line are joined by a newline. CouponTest.shown searches
		// every showing dialog first, then the activity's window.
		String suggested = "Hauptstrasse 1\n10115 Berlin";
		assertTrue("suggestion", AppStart.runUntil(() -> CouponTest.shown(ui, suggested) != null));
		// The view is looked up again for each click: the first click picks the suggestion, the
		// second confirms it with the use-address button.
		AppStart.click(CouponTest.shown(ui, suggested).getRootView(), suggested);
		AppStart.click(CouponTest.shown(ui, suggested).getRootView(), ui.getActivity().getString(R.string.libcewe1_formtrustme_use_address));
		// A payment list with at least one row means the corrected address was accepted.
		assertTrue("payment", AppStart.runUntil(() -> CheckoutTest.inDialog(RecyclerView.class) != null && CheckoutTest.inDialog(RecyclerView.class).getChildCount() > 0));
		// The stored zip must be the suggested 10115, not the typed 1011.
		assertEquals("10115", RunningApp.offMain(() -> xtci.getBillingAddressAsync().get()).getZip());

		// the address edited from the checkout's overview, with a zip its city lacks, goes through the same check
		CheckoutTest.inDialog(RecyclerView.class).getChildAt(0).performClick();
		// After the first payment row is picked, the next button leaves the payment dialog, and
		// the test waits until no dialog shows a RecyclerView.
		ShadowDialog.getLatestDialog().findViewById(R.id.next_button).performClick();
		assertTrue("overview", AppStart.runUntil(() -> CheckoutTest.inDialog(RecyclerView.class) == null));
		AppStart.click(ui.getActivity().getWindow().getDecorView(), ui.getActivity().getString(R.string.ec_overview_billing_address));
		// A prefilled city of Berlin shows that the form opened with the stored, corrected
		// address.
		assertTrue("edit", AppStart.runUntil(() -> CheckoutTest.inDialog(FormAddress.class) != null && "Berlin".equals(CheckoutTest.inDialog(FormAddress.class).getFieldValue(CITY))));
		FormAddress edit = CheckoutTest.inDialog(FormAddress.class);
		// Only street, house number, zip and city change; the names and the country stay as
		// stored.
		String[] changed = {"Elbchaussee", "42", "20059", "Hamburg"};
		FieldName[] changedFields = {STREET, HOUSE_NO, ZIP, CITY};
		for (int i = 0; i < changed.length; i++) edit.setFieldValue(changedFields[i], changed[i]);
		ShadowDialog.getLatestDialog().findViewById(R.id.fullscreen_dialog_ok_button).performClick();
		// Against the typed 20059, the suggestion is expected to carry 20095.
		assertTrue("suggestion for the edit", AppStart.runUntil(() -> CouponTest.shown(ui, "Elbchaussee 42\n20095 Hamburg") != null));
	}
}
