/*
 * Works out, for one cart, which of its settings the checkout must still change before ordering,
 * and what the customer may pick for payment and shipment. It does this by checking the settings
 * against the workspace, the XTCI login, the billing address and the offer of the article
 * provider. It also prices the cart through CartManagerFactory. Both results come as futures, so
 * callers block on get() or poll them. The static helpers choose default delivery types and read
 * project fields from the workspace index.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.cart.CartManagerFactory;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.AddressEnums;
import de.brilaro.cewe.xtci.enums.CreditCard;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.OnlineTransferMethod;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponseContent;
import de.brilaro.cewe.xtci.model.Price;
import de.brilaro.cewe.xtci.model.ShipmentMethod;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.Order;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import std.datasource.DS;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Id;

/**
 * The checkout's view of a cart: what its settings still lack (the cart state) and what it costs at
 * XTCI. Both are worked out on a thread of their own.
 */
public class CEWECartManager {

	private final CWWorkspace mWorkspace;
	private final CWResources mResources;

	public CEWECartManager(CWWorkspace workspace, CWResources resources) {
		mWorkspace = workspace;
		mResources = resources;
	}

	/**
	 * Builds the state of the cart's current settings against the customer and the offer of XTCI.
	 */
	public Future<CartState> createState(Cart cart, XTCIService xtci) {
		// Each call starts a fresh thread for state(). Any exception it throws comes back from the
		// future's get() wrapped in an ExecutionException.
		return fork(new FutureTask<>(() -> state(cart, xtci)), "cart-state");
	}

	/**
	 * Prices the cart at XTCI; an authorized calculation needs the customer to be logged in.
	 */
	public Future<CartOrderpartsCalculations> calculate(Cart cart, XTCIService xtci, boolean authorized) {
		// Without a login, an authorized calculation does not reach XTCI. It returns a future that
		// fails on get() with the IllegalStateException, so callers see the same failure path as
		// for a failed calculation.
		if (authorized && !xtci.isLoggedIn()) {
			return fork(new FutureTask<>(() -> {
				throw new IllegalStateException("an authorized cart calculation needs a logged in customer");
			}), "cart-calculation");
		}
		// Once the login check is passed, the flag plays no further part; the pricing future comes
		// from the managed cart.
		return CartManagerFactory.manageCart(cart, mWorkspace, mResources, xtci).getCartCalculation();
	}

	private static <T> Future<T> fork(FutureTask<T> task, String name) {
		// Plain threads are used, with no pool, and the task is returned right after start.
		// Callers may get it before or after it finishes.
		new Thread(task, name).start();
		return task;
	}

	private CartState state(Cart cart, XTCIService xtci) throws Exception {
		// The properties are copied into a new HashMap, so the state works on a snapshot of the
		// cart's settings taken when the task runs.
		CEWECartProperties settings = new CEWECartProperties(new HashMap<>(cart.getProperties()));
		List<Recommendation> recs = new ArrayList<>();

		// orders whose project is gone can't be produced
		for (Order order : cart.getOrders()) {
			// An order whose content id the workspace does not report as present gets
			// REMOVE_ARTICLE with that order's id. One recommendation is added per such order.
			if (!mWorkspace.has(order.getContentId()).get(false)) {
				recs.add(new OrderRecommendation(RecommendationType.REMOVE_ARTICLE, order.getId()));
			}
		}

		Address billing = null;
		if (!xtci.isLoggedIn()) {
			recs.add(new Recommendation(RecommendationType.LOGIN_USER));
		} else {
			// Blocks this worker thread until XTCI returns the address. An empty address is
			// treated like a missing one and is not kept in the state.
			billing = xtci.getBillingAddressAsync().get();
			if (billing == null || billing.isEmpty()) {
				billing = null;
				recs.add(new Recommendation(RecommendationType.ADD_BILLING_ADDRESS));
			} else {
				// an address XTCI keeps under an id is named in the cart by it
				if (billing.getId() != null && !billing.getId().equals(settings.getBillingAddress())) {
					// An address without an id never yields SET_BILLING_ADDRESS. The verification
					// check below still runs for it, independently.
					recs.add(new Recommendation(RecommendationType.SET_BILLING_ADDRESS));
				}
				if (!isVerifiedOrTrusted(billing)) {
					recs.add(new Recommendation(RecommendationType.EDIT_UNVERIFIED_AND_UNTRUSTED_BILLING_ADDRESS));
				}
			}
		}

		ArticleProvider articles = mResources.getArticleProvider();
		List<DeliveryType> deliveryTypes = articles.getDeliveryTypes();
		DeliveryType delivery = settings.getDeliveryType();
		// Only the first matching rule applies. For example, with a stored POINT_OF_SALES and
		// offered types [MAIL_ORDER], the result is SET_DELIVERY_TO_MAIL. With only [ON_SITE]
		// offered, it is SET_DELIVERY_TO_POS.
		if (delivery == null) {
			recs.add(new Recommendation(RecommendationType.SET_DELIVERY));
		} else if (!deliveryTypes.contains(delivery)) {
			recs.add(new Recommendation(deliveryTypes.contains(DeliveryType.MAIL_ORDER)
					? RecommendationType.SET_DELIVERY_TO_MAIL : RecommendationType.SET_DELIVERY_TO_POS));
		} else if (delivery == DeliveryType.POINT_OF_SALES && settings.getPointOfSalesLocationId() == null) {
			recs.add(new Recommendation(RecommendationType.SET_POINT_OF_SALES_LOCATION));
		} else if (delivery == DeliveryType.MAIL_ORDER && settings.getPointOfSalesLocationId() != null) {
			recs.add(new Recommendation(RecommendationType.REMOVE_POINT_OF_SALES_LOCATION));
		}

		Set<ShipmentMethod> shipmentMethods = new LinkedHashSet<>();
		for (ShipmentMethod m : articles.getShipmentMethods()) {
			shipmentMethods.add(m);
		}
		// No stored shipment method is not a problem; only a stored one that the article provider
		// no longer offers is flagged.
		if (settings.getShipmentMethod() != null && !hasShipmentMethod(shipmentMethods, settings.getShipmentMethod())) {
			recs.add(new Recommendation(RecommendationType.REMOVE_SHIPPING_METHOD));
		}

		// The payments depend on the stored delivery type, even when the delivery checks above
		// have flagged it as missing or not offered.
		Set<Payment> payments = availablePayments(xtci.getOrderingDetails().getContent(), delivery);
		PaymentMethod method = settings.getPaymentMethod();
		// A method that is set but not offered ends up as SET_PAYMENT, just like no method. In
		// that case the card and transfer checks that follow are skipped.
		if (method == null || !hasMethod(payments, method)) {
			recs.add(new Recommendation(RecommendationType.SET_PAYMENT));
		} else if (method == PaymentMethod.CREDIT_CARD && settings.getCreditCardType() == null) {
			recs.add(new Recommendation(RecommendationType.SET_CREDIT_CARD));
		} else if (method == PaymentMethod.ONLINE_TRANSFER && settings.getOnlineTransferMethod() == null) {
			recs.add(new Recommendation(RecommendationType.SET_ONLINE_TRANSFER_METHOD));
		}
		// These remove checks run regardless of the chain above. For example, a null method with a
		// stored card type yields both SET_PAYMENT and REMOVE_CREDIT_CARD.
		if (method != PaymentMethod.CREDIT_CARD && settings.getCreditCardType() != null) {
			recs.add(new Recommendation(RecommendationType.REMOVE_CREDIT_CARD));
		}
		if (method != PaymentMethod.ONLINE_TRANSFER && settings.getOnlineTransferMethod() != null) {
			recs.add(new Recommendation(RecommendationType.REMOVE_ONLINE_TRANSFER_METHOD));
		}
		return new CartState(settings, payments, shipmentMethods, billing, recs);
	}

	private static boolean isVerifiedOrTrusted(Address address) {
		return AddressEnums.Status.Verified.name().equals(address.getStatus())
				|| AddressEnums.Status.Trusted.name().equals(address.getStatus());
	}

	private static boolean hasShipmentMethod(Set<ShipmentMethod> methods, de.brilaro.cewe.xtci.enums.ShipmentMethod method) {
		for (ShipmentMethod m : methods) {
			// The offered method's id is a string, while the stored enum's id is turned into one
			// for the comparison. For example, an id 3 is compared as "3".
			if (m.getId().equals("" + method.getId())) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasMethod(Set<Payment> payments, PaymentMethod method) {
		for (Payment p : payments) {
			if (p.getMethod() == method) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The payments XTCI offers, one per card and transfer method; paying at the store only where
	 * the order is picked up.
	 */
	private static Set<Payment> availablePayments(OrderingDetailsResponseContent details, DeliveryType delivery) {
		Set<Payment> payments = new LinkedHashSet<>();
		for (PaymentMethod m : details.getPaymentMethods()) {
			if (m == PaymentMethod.CREDIT_CARD) {
				for (CreditCard card : details.getCreditCards()) {
					payments.add(new Payment(m, card, null));
				}
			} else if (m == PaymentMethod.ONLINE_TRANSFER) {
				for (OnlineTransferMethod t : details.getOnlineTransferMethods()) {
					payments.add(new Payment(m, null, t));
				}
			} else if (m != PaymentMethod.PAYMENT_AT_STORE || (delivery != null && delivery != DeliveryType.MAIL_ORDER)) {
				payments.add(new Payment(m, null, null));
			}
		}
		return payments;
	}

	/**
	 * The delivery type offered first: point of sales, then mail order, else the first one.
	 */
	public static DeliveryType getDefaultDeliveryType(ArticleProvider articleProvider) {
		List<DeliveryType> types = articleProvider.getDeliveryTypes();
		if (types.contains(DeliveryType.POINT_OF_SALES)) {
			return DeliveryType.POINT_OF_SALES;
		}
		if (types.contains(DeliveryType.MAIL_ORDER)) {
			return DeliveryType.MAIL_ORDER;
		}
		// Reached only when neither preferred type is offered; an empty list makes get(0) throw.
		return types.get(0);
	}

	/**
	 * The delivery type an article is priced for: the default one where the article has a price for
	 * it, else the first one it is priced for.
	 */
	public static DeliveryType getDefaultArticleDeliveryType(ArticleProvider articleProvider, int articleId) throws EntityNotFoundException {
		Article article = articleProvider.getArticleById(articleId);
		if (article == null) {
			throw new EntityNotFoundException("article " + articleId);
		}
		DeliveryType def = getDefaultDeliveryType(articleProvider);
		DeliveryType first = null;
		if (article.getBasePrices() != null && article.getBasePrices().getPrices() != null) {
			for (Price p : article.getBasePrices().getPrices()) {
				DeliveryType t = DeliveryType.fromId(p.getDeliveryType());
				// Returns as soon as a price matches the default. For example, prices for
				// [MAIL_ORDER, POINT_OF_SALES] with default POINT_OF_SALES give POINT_OF_SALES.
				// With no prices at all, the default is returned.
				if (t == def) {
					return def;
				}
				if (first == null) {
					first = t;
				}
			}
		}
		return first != null ? first : def;
	}

	/**
	 * Reads one field of a project from the workspace index.
	 */
	public static <V, F extends Field<V>> V get(CWWorkspace workspace, String projectId, Class<F> field) {
		DataSource index = workspace.getIndex().get();
		// The index id and the project id together form the record id. The record is read first,
		// and the field is read from it.
		return DS.get(index, Id.create(index.getId(), projectId)).get().get(field).get();
	}
}
