/*
 * Each update starts createModel on a thread in its own group, replacing the previous build. It
 * posts the outcome to the listener on the main thread: either the model, a login request whose
 * callback clears the cart's addresses, or the error. Each posted outcome ends with
 * onStopBackgroundTask, matching the onStartBackgroundTask the update began with. createModel
 * blocks on the XTCI futures one after another, so it has to stay off the main thread. The
 * last-used choices live in a private SharedPreferences file that rememberLastUsed writes and
 * loadLastUsed reads back into every model. The listener must be set before update is called.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

import android.content.Context;
import android.content.SharedPreferences;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CEWECartManager;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartState;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Payment;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.RecommendationType;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.UtilUpload;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelAddress;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelCustomerCard;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelLastUsed;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelLogin;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelLoyaltyProgram;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelPayment;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelPickupPoint;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelStore;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.payment.PaymentSelectionAdapter;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelCart;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.PricelistPriceProvider;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.CreditCard;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.OnlineTransferMethod;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponseContent;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.cewe.xtci.model.User;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;

import java.util.concurrent.Future;

/**
 * The express checkout's work apart from its view: on every update it works out the cart's state
 * and price at XTCI and the customer's data on a thread of its own and hands the resulting model to
 * the listener on the main thread. The choices of a checkout that needed none of them any more are
 * kept as the "last used" ones for the next checkout.
 */
public class ExpressCheckout {

	/**
	 * Name of the preferences file holding the choices of the last checkout that needed no payment
	 * change.
	 */
	private static final String PREFS_LAST_USED = "expresscheckout_lastused";
	// XTCI's error code for a call that needs a logged in customer
	private static final int XTCI_NOT_LOGGED_IN = 20;

	private final UIController mController;
	private final CWModuleManager mCewe;
	/**
	 * Keeps the build threads together. mUpdate is the one now running, and it is handed to
	 * switchThreadIgnoreInterrupt on the next update.
	 */
	private final ThreadGroup mThreads = new ThreadGroup(ExpressCheckout.class.getName());
	private Thread mUpdate;
	private ExpressCheckoutListener mListener;

	public ExpressCheckout(UIController controller, CWModuleManager cewe) {
		mController = controller;
		mCewe = cewe;
	}

	public void setExpressCheckoutListener(ExpressCheckoutListener listener) {
		mListener = listener;
	}

	/**
	 * Builds the checkout anew; a running build is dropped.
	 */
	public void update() {
		// Called on the caller's thread before the build starts. Each branch below posts the
		// matching stop.
		mListener.onStartBackgroundTask();
		mUpdate = ThreadUtils.switchThreadIgnoreInterrupt(mThreads, mUpdate, () -> {
			try {
				ModelExpressCheckout model = createModel();
				// The listener is only ever called through main, never from the build thread.
				main.runNow(() -> {
					mListener.onCheckoutChanged(model);
					mListener.onStopBackgroundTask();
				});
			} catch (Exception e) {
				// Interrupt.rethrow comes before any listener call, so if it throws for a dropped
				// build, nothing of that build reaches the screen.
				Interrupt.rethrow(e);
				main.runNow(() -> {
					if (XTCIException.isException(e, XTCI_NOT_LOGGED_IN)) {
						// the customer's addresses belong to the login that is gone
						mListener.onNeedLogin(this::forgetCustomerAddresses);
					} else {
						mListener.onFailed(e);
					}
					mListener.onStopBackgroundTask();
				});
			}
		});
	}

	public void onCritFail(Throwable e) {
		mListener.onCriticalFail(e);
	}

	public boolean isLoggedOut() {
		// Asks XTCI on each call; nothing is cached here.
		return !getXTCI().isLoggedIn();
	}

	/**
	 * How much the projects of the cart will upload.
	 */
	public Future<UtilUpload.FileSizeUploadInfo> getMegaBytesToUpload(Cart cart) {
		// The workspace is taken on the calling thread; only the size computation runs as a
		// background task.
		CWWorkspace workspace = mController.getWorkspace();
		return GCD.submit("upload size", () -> UtilUpload.getMegaBytesToUpload(workspace, cart));
	}

	public void destroy() {
		if (mUpdate != null) {
			// Interrupts only the build in progress; a later update starts a new one.
			mUpdate.interrupt();
		}
	}

	private XTCIService getXTCI() {
		return mCewe.getModule(CWMXTCIService.class).getXTCI();
	}

	private CEWECartProperties getProperties() {
		return mCewe.getModule(CWMCart.class).getProperties();
	}

	private void forgetCustomerAddresses() {
		getProperties().setBillingAddress(null);
		getProperties().setShippingAddress(null);
	}

	private ModelExpressCheckout createModel() throws Exception {
		XTCIService xtci = getXTCI();
		Cart cart = mCewe.getModule(CWMCart.class).getCartmanager().getCart();
		CWWorkspace workspace = mController.getWorkspace();
		CEWECartManager manager = new CEWECartManager(workspace, mCewe.getModule(CWMResources.class).getFactory());
		// a cart without a delivery type takes the default one, as ModelHelper.createModel sets it
		CEWECartProperties properties = new CEWECartProperties(cart.getProperties());
		if (properties.getDeliveryType() == null) {
			properties.setDeliveryType(CEWECartManager.getDefaultDeliveryType(mCewe.getModule(CWMResources.class).getFactory().getArticleProvider()));
		}

		// Both results are awaited here in turn, and the calculation uses the login state at this
		// moment.
		CartState state = manager.createState(cart, xtci).get();
		CartOrderpartsCalculations calculations = manager.calculate(cart, xtci, xtci.isLoggedIn()).get();
		ModelCart modelCart = new ModelCart(calculations, new PricelistPriceProvider(mController.getContext(), workspace).createProjectModels(cart), state.getAvailableShipmentMethods());

		CEWECartProperties settings = state.getSettings();
		boolean loggedIn = xtci.isLoggedIn();
		// Customer data is fetched only with a login. A logged-out customer gets null addresses
		// and a null user.
		Address billing = loggedIn ? xtci.getBillingAddressAsync().get() : null;
		Address shipping = loggedIn ? xtci.getShippingAddressAsync().get() : null;
		// No payment method means no payment object. The card type and transfer method are only
		// carried inside a payment.
		Payment payment = settings.getPaymentMethod() == null ? null
				: new Payment(settings.getPaymentMethod(), settings.getCreditCardType(), settings.getOnlineTransferMethod());
		OrderingDetailsResponseContent details = xtci.getOrderingDetails().getContent();
		User user = loggedIn ? xtci.getUser().getContent() : null;
		StoreLocation store = null;
		// A store is looked up only for a delivery other than mail order that names a location.
		if (settings.getDeliveryType() != DeliveryType.MAIL_ORDER && settings.getPointOfSalesLocationId() != null) {
			store = xtci.getStore(settings.getPointOfSalesLocationId());
		}
		// Choices are remembered only when XTCI asks for no payment change. A checkout whose
		// payment still has to be corrected therefore does not overwrite the last stored choices.
		if (!hasPaymentRecommendation(state)) {
			rememberLastUsed(settings);
		}
		// Empty addresses become empty models. The loyalty and customer card models are null when
		// the ordering details offer none, and the last argument marks mail order.
		return new ModelExpressCheckout(state, modelCart,
				new ModelLogin(loggedIn ? xtci.getLoginName() : null),
				new ModelAddress(billing == null || billing.isEmpty() ? null : billing),
				new ModelPayment(payment, payment == null ? null : PaymentSelectionAdapter.name(mController.getContext(), payment)),
				new ModelAddress(shipping == null || shipping.isEmpty() ? null : shipping),
				new ModelStore(store),
				new ModelPickupPoint(settings.getShipmentMethodPickupPointId()),
				loadLastUsed(),
				details.getLoyaltyPartners().isEmpty() ? null
						: new ModelLoyaltyProgram(details.getLoyaltyPartners(), user == null ? null : user.getLoyaltyPartnerData()),
				details.getCustomerCard() == null ? null : new ModelCustomerCard(details.getCustomerCard(),
						user == null || user.getCustomerCard() == null ? null : user.getCustomerCard().getValue()),
				settings.getDeliveryType() == DeliveryType.MAIL_ORDER);
	}

	private static boolean hasPaymentRecommendation(CartState state) {
		// Returns true as soon as any recommendation concerns the payment, the credit card or the
		// transfer method. All other types are passed over.
		for (RecommendationType type : state.getRecommendationTypes()) {
			switch (type) {
				case SET_PAYMENT:
				case SET_CREDIT_CARD:
				case SET_ONLINE_TRANSFER_METHOD:
				case REMOVE_CREDIT_CARD:
				case REMOVE_ONLINE_TRANSFER_METHOD:
					return true;
				default:
			}
		}
		return false;
	}

	private SharedPreferences prefs() {
		return mController.getContext().getSharedPreferences(PREFS_LAST_USED, Context.MODE_PRIVATE);
	}

	private void rememberLastUsed(CEWECartProperties settings) {
		// The editor is cleared first, so a choice missing now removes the old one. For example, a
		// previous credit card key disappears when the new payment has no card.
		SharedPreferences.Editor e = prefs().edit().clear();
		put(e, "payment", settings.getPaymentMethod());
		put(e, "creditcard", settings.getCreditCardType());
		put(e, "transfer", settings.getOnlineTransferMethod());
		if (settings.getPointOfSalesLocationId() != null) {
			e.putInt("pos", settings.getPointOfSalesLocationId());
		}
		if (settings.getShippingAddress() != null) {
			e.putLong("shipping", settings.getShippingAddress());
		}
		// apply writes to disk in the background, but the next loadLastUsed in this process
		// already sees the new values.
		e.apply();
	}

	private static void put(SharedPreferences.Editor e, String key, Enum<?> value) {
		if (value != null) {
			// Enums are stored by name and read back with valueOf in loadLastUsed.
			e.putString(key, value.name());
		}
	}

	private ModelLastUsed loadLastUsed() {
		SharedPreferences p = prefs();
		// contains tells an absent key apart from a stored 0, so missing values become null rather
		// than a default.
		return new ModelLastUsed(
				p.contains("payment") ? PaymentMethod.valueOf(p.getString("payment", null)) : null,
				p.contains("creditcard") ? CreditCard.valueOf(p.getString("creditcard", null)) : null,
				p.contains("transfer") ? OnlineTransferMethod.valueOf(p.getString("transfer", null)) : null,
				p.contains("pos") ? p.getInt("pos", 0) : null,
				p.contains("shipping") ? p.getLong("shipping", 0) : null);
	}
}
