/*
 * Rebuilds its rows from a checkout model on each setModel call and routes each row's click to the
 * matching OverviewListener callback. The listener is read only when a row is clicked or the
 * posted pickup-point check runs, so setListener must come before either. Where a required part is
 * absent, a row shows the missing text and its ViewEntry flag is set. Addresses are flattened into
 * one line by flat and join.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview;

import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.ModelExpressCheckout;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelProject;
import de.brilaro.cewe.applib.core.project.PhotoworldProjectType;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.StoreLocation;

/**
 * The checkout's overview: one row each for the customer, the billing address, the payment and the
 * delivery, plus loyalty program and customer card where the shop offers them. A click on a row
 * asks the listener to edit it.
 */
public class ViewExpressOverview extends LinearLayout {

	public interface OverviewListener {
		void onClickPerson();

		void onClickAddressBilling();

		void onClickPayment();

		void onClickAddressShipping();

		void onInvalidPickupLocation();

		void onClickPayback();

		void onClickCustomerCard();
	}

	/**
	 * Null until setListener is called.
	 */
	private OverviewListener mListener;

	public ViewExpressOverview(UIController controller) {
		super(controller.getContext());
		setOrientation(VERTICAL);
	}

	public void setListener(OverviewListener listener) {
		mListener = listener;
	}

	/**
	 * A cart of postcards only needs no shipping address: postcards go to the addresses on them.
	 */
	public static boolean onlyPostcards(ModelExpressCheckout model) {
		// A missing model or cart, or a cart without projects, yields false, so an empty cart does
		// not count as postcards only.
		if (model == null || model.getModelCart() == null || model.getModelCart().getProjects().isEmpty()) {
			return false;
		}
		for (ModelProject p : model.getModelCart().getProjects()) {
			if (p.getType() != PhotoworldProjectType.POSTCARD) {
				return false;
			}
		}
		return true;
	}

	public void setModel(ModelExpressCheckout model, CWResourcesFactory resources, boolean singleCustomer) {
		// Clearing first lets setModel run again on each change without stacking duplicate rows.
		removeAllViews();
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// All rows share these params, which give each row a 1 dp bottom margin as a separator.
		lp.setMargins(0, 0, 0, UIProperties.dipToPix(1));

		String login = model.getLogin().getLogin();
		// a single customer app has one fixed account, which is not changed here
		ViewEntry person = new ViewEntry(getContext(), !singleCustomer, R.drawable.ic_checkout_person, getString(R.string.ec_overview_person),
				login != null ? login : getString(R.string.ec_overview_not_logged_in), null, login == null, !singleCustomer);
		person.setOnClickListener(v -> mListener.onClickPerson());
		addView(person, lp);

		Address billing = model.getAddressBilling().getAddress();
		ViewEntry billingEntry = new ViewEntry(getContext(), true, R.drawable.ic_checkout_address, getString(R.string.ec_overview_billing_address),
				billing != null ? flat(billing) : getString(R.string.ec_overview_missing), null, billing == null, true);
		billingEntry.setOnClickListener(v -> mListener.onClickAddressBilling());
		addView(billingEntry, lp);

		// The name is shown only when a payment object is set; otherwise the missing text appears
		// even if a name is stored.
		String payment = model.getPayment().getPayment() != null ? model.getPayment().getName() : getString(R.string.ec_overview_missing);
		ViewEntry paymentEntry = new ViewEntry(getContext(), true, R.drawable.ic_payment_invoice, getString(R.string.payment), payment, null,
				model.getPayment().getPayment() == null, true);
		paymentEntry.setOnClickListener(v -> mListener.onClickPayment());
		addView(paymentEntry, lp);

		// The delivery row never gets the missing flag, so a missing delivery type shows only
		// through the text from deliveryText.
		ViewEntry delivery = new ViewEntry(getContext(), true, R.drawable.ic_checkout_delivery, getString(R.string.shipping), deliveryText(model, resources),
				null, false, true);
		delivery.setOnClickListener(v -> mListener.onClickAddressShipping());
		addView(delivery, lp);

		// a pickup point chosen for a shipment method that is gone can't be delivered to
		if (model.getmModelPickupPoint().getPickupPointId() != null && model.getCartState().getSettings().getShipmentMethod() == null) {
			// Posting defers the callback until after setModel has returned and the rows are in
			// place.
			post(() -> mListener.onInvalidPickupLocation());
		}

		// Without membership data the loyalty row shows an empty string.
		if (model.getModelLoyaltyProgram() != null) {
			ViewEntry payback = new ViewEntry(getContext(), true, R.drawable.ic_checkout_person, getString(R.string.ec_overview_payback),
					model.getModelLoyaltyProgram().getLoyaltyPartnerData() != null ? model.getModelLoyaltyProgram().getLoyaltyPartnerData().getLoyaltyId() : "",
					null, false, true);
			payback.setOnClickListener(v -> mListener.onClickPayback());
			addView(payback, lp);
		}
		if (model.getModelCustomerCard() != null) {
			ViewEntry card = new ViewEntry(getContext(), true, R.drawable.ic_checkout_person, getString(R.string.ec_overview_customer_card),
					model.getModelCustomerCard().getCustomerCardData(), null, false, true);
			card.setOnClickListener(v -> mListener.onClickCustomerCard());
			addView(card, lp);
		}
	}

	private String deliveryText(ModelExpressCheckout model, CWResourcesFactory resources) {
		// No type gives the missing text, any type other than mail order adds the store name on a
		// second line when known, and mail order adds the flattened shipping address.
		DeliveryType type = model.getCartState().getSettings().getDeliveryType();
		if (type == null) {
			return getString(R.string.ec_overview_missing);
		}
		StoreLocation store = model.getStoreLocation().getStoreLocation();
		if (type != DeliveryType.MAIL_ORDER) {
			return Formatter.formatDeliveryType(getContext(), resources, type) + (store != null && store.getName() != null ? "\n" + store.getName().getValue() : "");
		}
		Address shipping = model.getAddressShipping().getAddress();
		return getString(R.string.delivery_format_mail_oder) + (shipping != null ? "\n" + flat(shipping) : "");
	}

	private static String flat(Address a) {
		// Gives "first last, street house, zip city" and drops empty parts with their separators,
		// so no first name and no zip give "Doe, Main St 5, Townsville".
		return join(join(a.getFirstname(), a.getLastname(), " "), join(join(a.getStreet(), a.getHouse_no(), " "), join(a.getZip(), a.getCity(), " "), ", "), ", ");
	}

	/**
	 * Never returns null, and null and empty are treated alike, so join("", null, " ") is "" and
	 * join("A", "", ", ") is "A".
	 */
	private static String join(String a, String b, String sep) {
		if (a == null || a.isEmpty()) {
			return b == null ? "" : b;
		}
		return b == null || b.isEmpty() ? a : a + sep + b;
	}

	private String getString(int res) {
		return getContext().getString(res);
	}
}
