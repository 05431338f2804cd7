/*
 * Prepares the shopping-cart model for checkout and applies the server's recommendations to it.
 * createModel drops orders whose projects left the workspace, resets coupons and picks a default
 * delivery type. It then blocks on the cart manager's state and calculation futures to build a
 * ModelShoppingCart. correctModelWithRecommendations reads the recommendation types in that
 * model's CartState and rewrites the delivery type in the CWMCart properties.
 * handleCouponRecommendation shows a message for a coupon-removal recommendation and removes the
 * affected coupon data. All recommendation checks go through the private helpers on the state's
 * recommendation type set.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart.checkout_steps;

import android.os.Looper;

import androidx.core.util.Pair;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UtilPartnerSelection;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CEWECartManager;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartState;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CouponRecommendation;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Recommendation;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.RecommendationType;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelShoppingCart;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.model.CouponData;
import de.brilaro.core.log.Log;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.Order;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.LoggerFactory;

import std.Result;

public class ModelHelper {

	/**
	 * Blocks the calling thread on both futures. A failed state future propagates its
	 * ExecutionException, while a failed calculation only yields a model with null calculations.
	 */
	public static ModelShoppingCart createModel(Cart cart, UIController ctrl, CEWECartManager cewecartManager, CWWorkspace workspace) throws EntityNotFoundException, ExecutionException, InterruptedException {

		CWMXTCIService module = ctrl.getCEWE().getModule(CWMXTCIService.class);

		checkDeletedProjects(cart, workspace, ctrl);

		CEWECartProperties cartProperties = new CEWECartProperties(cart.getProperties());
		cartProperties.setCouponData(null);
		// Default delivery preference is POINT_OF_SALES, then MAIL_ORDER, then the first provided
		// type; an empty type list makes get(0) throw IndexOutOfBoundsException.
		if (cartProperties.getDeliveryType() == null) {
			List<DeliveryType> deliveryTypes = ctrl.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider().getDeliveryTypes();
			if (deliveryTypes.contains(DeliveryType.POINT_OF_SALES)) {
				cartProperties.setDeliveryType(DeliveryType.POINT_OF_SALES);
			} else if (deliveryTypes.contains(DeliveryType.MAIL_ORDER)) {
				cartProperties.setDeliveryType(DeliveryType.MAIL_ORDER);
			} else {
				cartProperties.setDeliveryType(deliveryTypes.get(0));
			}
		}
		Future<CartState> future = cewecartManager.createState(cart, module.getXTCI());
		CartState authorizedCart;
		try {
			authorizedCart = future.get();
		} catch (InterruptedException e) {
			// Cancels the pending state creation before rethrowing, so an interrupted caller
			// leaves no running request behind.
			future.cancel(true);
			throw e;
		}
		try {
			CartOrderpartsCalculations calculations = cewecartManager.calculate(cart, module.getXTCI(), false).get();
			return new ModelShoppingCart(authorizedCart, calculations);
		} catch (ExecutionException e) {
			LoggerFactory.getLogger(ModelHelper.class).error("failed to calculate cart while not logged in - expecting a cart configuration problem.", e);
			return new ModelShoppingCart(authorizedCart, null);
		}
	}


	/**
	 * Removes all orders from the cart whose projects no longer exist in the workspace.
	 */
	private static void checkDeletedProjects(Cart cart, CWWorkspace workspace, UIController ctrl) {
		/*
		 * filter deleted projects and remove all orders with deleted
		 * contents
		 */
		List<Order> ordersToRemove = new ArrayList<>();
		// Orders are collected first and removed afterwards, so cart.getOrders() is not modified
		// while it is being iterated.
		for (Order order : cart.getOrders()) {
			if (!workspace.has(order.getContentId()).get()) {
				ordersToRemove.add(order);
			}
		}
		// Removal goes through the CWMCart module's cart, not the cart parameter, so both must be
		// the same object for the pruning to match.
		for (Order order : ordersToRemove) {
			removeOrder(order, ctrl);
		}
	}

	/**
	 * Removes an order from cart. Does a null-check on order!
	 *
	 * @return removed order if order was found, null otherwise
	 * @throws IllegalArgumentException if order is null
	 */
	public static Order removeOrder(Order order, UIController controller) {
		// Delegates using the cart currently held by the CWMCart module's cart manager.
		return removeOrder(order,
		        controller.getCEWE().getModule(CWMCart.class).getCartmanager().getCart());
	}

	/**
	 * Removes an order from cart. Does a null-check on order!
	 *
	 * @return removed order if order was found, null otherwise
	 * @throws IllegalArgumentException if order is null
	 */
	public static Order removeOrder(Order order, Cart cart) {

		if (order == null) {
			throw new IllegalArgumentException("null order not allowed");
		}

		// Removes the first order with a matching id, then stops iterating so the list is not
		// touched after modification. A failed commit is only logged, and the order is still
		// returned.
		for (Order o : cart.getOrders()) {
			if (o.getId() == order.getId()) {
				cart.getOrders().remove(o);
				try {
					cart.commit();
				} catch (IOException e) {
					Log.d(ModelHelper.class, e.getMessage());
				}
				return o;
			}
		}
		return null;
	}


	/**
	 * Applies at most one delivery-type change, MAIL_ORDER before POINT_OF_SALES, and returns true
	 * when it does. Otherwise it returns whether a coupon recommendation was handled. Despite the
	 * null check around the logging, the following calls dereference cartState.
	 */
	public static boolean correctModelWithRecommendations(ModelShoppingCart cartState, final UIController ctrl) {
		if (cartState != null) {
			LoggerFactory.getLogger(ModelHelper.class).debug("cartState is {}", cartState.getCartState());
		}
		recommendations(cartState);
		if (recommends(RecommendationType.SET_DELIVERY_TO_MAIL, cartState)) {
			CEWECartProperties cewePCartProperties =
					ctrl.getCEWE().getModule(CWMCart.class).getProperties();
			cewePCartProperties.setDeliveryType(DeliveryType.MAIL_ORDER);
			return true;
		}
		if (recommends(RecommendationType.SET_DELIVERY_TO_POS, cartState)) {
			CEWECartProperties cewePCartProperties =
					ctrl.getCEWE().getModule(CWMCart.class).getProperties();
			cewePCartProperties.setDeliveryType(DeliveryType.POINT_OF_SALES);
			return true;
		}

		recommends(RecommendationType.SET_POINT_OF_SALES_LOCATION, cartState);

		return handleCouponRecommendation(null, cartState, ctrl);
	}

	public static boolean handleCouponRecommendation(final Runnable runOnSuccess, ModelShoppingCart cartState, final UIController ctrl) {
		final CEWECartProperties cartProperties = ctrl.getCEWE().getModule(CWMCart.class).getProperties();

		Integer maxAllowedDiscountCoupons = null;
		String couponCodeToRemove = null;
		// The first recommendation whose type name starts with REMOVE_COUPON, ignoring case,
		// supplies the coupon code and maximum coupon count; it is cast to CouponRecommendation.
		for (Recommendation recommendation : cartState.getCartState().getRecommendations()) {
			if (recommendation.getRecommendationType().name().toLowerCase().startsWith("REMOVE_COUPON".toLowerCase())) {
				couponCodeToRemove = ((CouponRecommendation) recommendation).getCouponCode();
				maxAllowedDiscountCoupons = ((CouponRecommendation) recommendation).getMaxAllowedDiscountCoupons();
				break;
			}
		}
		if (recommendsStartsWith("REMOVE_COUPON", cartState)) {


			TextRes res = null;

			// The first type in this chain that is present picks the message; a REMOVE_COUPON type
			// not listed here leaves res null.
			if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_ONLY_VALID_FOR_CUSTOMERS_WITH_CARD, cartState)) {
				res = TextRes.from(R.string.libcewe_error_xtci_66);
			} else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_VALID_FOR_CURRENT_CLIENT, cartState)) {
				res = TextRes.from(R.string.libcewe_error_xtci_67);
			} else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_AVAILABLE, cartState)) {
				// When partner lookup succeeds, its Pair supplies the two format arguments;
				// otherwise the plain message is used.
				Result partnerNameAndCountry = UtilPartnerSelection.getPartnerNameAndCountry(ctrl.getContext());
				if (partnerNameAndCountry.isOk()) {
					res = TextRes
							.from(ctrl.getResources()
									.getString(R.string.libcewe_error_xtci_70_new, ((Pair) partnerNameAndCountry.get()).first, ((Pair) partnerNameAndCountry.get()).second));
				} else {
					res = TextRes
							.from(R.string.libcewe_error_xtci_70);
				}
			} else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NEEDS_MINIMUM_QUANTITY, cartState)) {
				res = TextRes.from(R.string.libcewe_error_xtci_71);
			} else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_ALREADY_EXPIRED, cartState)) {
				res = TextRes.from(R.string.libcewe_error_xtci_72);
			} else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NEEDS_MINIMUM_VALUE, cartState)) {
				res = TextRes.from(R.string.libcewe_error_xtci_73);
			} else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_VALID_FOR_CURRENT_ARTICLES, cartState)) {
				res = TextRes.from(R.string.libcewe_error_xtci_74);
			} else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_ONLY_VALID_FOR_NEW_CUSTOMERS, cartState)) {
				res = TextRes.from(R.string.libcewe_error_xtci_73);
			} else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_VALID_FOR_CURRENT_DELIVERY_TYPE, cartState)) {
				res = TextRes.from(R.string.libcewe_error_xtci_77);
			} else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_ONLY_VALID_FOR_EXISTING_CUSTOMERS, cartState)) {
				res = TextRes.from(R.string.libcewe_error_xtci_78);
			} else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_ALREADY_CASHED, cartState)) {
				res = TextRes.from(R.string.libcewe_error_xtci_79);
			} else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_COUPONS_CANNOT_BE_COMBINED, cartState)) {
				// Falls back to 1 for plural selection; e.g. a maximum of 2 selects the plural
				// form for 2 and formats the number 2.
				final int quantity = maxAllowedDiscountCoupons != null ? maxAllowedDiscountCoupons : 1;
				res = TextRes
						.from(ctrl.getResources()
								.getQuantityString(R.plurals.libcewe_error_xtci_65, quantity, quantity));
			} else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_ALREADY_ENTERED, cartState)) {
				res = TextRes.from(R.string.libcewe_error_xtci_79);
			} else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_THESE_COUPONS_CANNOT_BE_COMBINED, cartState)) {
				res = TextRes.from(R.string.libcewe_error_xtci_63);
			}

			DialogBuilderFactory.showMessageDialog(ctrl.getContext(), null, res).show();

			// Without a coupon code all coupon data is cleared. With a code, only the first coupon
			// whose campaign code equals it is removed, and the loop stops right after the list
			// changes.
			if (couponCodeToRemove == null) {
				cartProperties.setCouponData(null);
			} else if (cartProperties.getCouponData() != null) {
				for (CouponData couponData : cartProperties.getCouponData()) {
					if (couponData.getCampaign().getCode().equals(couponCodeToRemove)) {
						ArrayList<CouponData> couponData1 = cartProperties.getCouponData();
						couponData1.remove(couponData);
						cartProperties.setCouponData(couponData1);
						break;
					}
				}
			}
			// The callback runs only when a coupon recommendation was handled, after the message
			// dialog is shown.
			if (runOnSuccess != null) {
				runOnSuccess.run();
			}
			return true;
		}
		return false;
	}

	/**
	 * Throws unless called on the Android main looper's thread.
	 */
	public static void checkThread() {
		if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
			throw new IllegalStateException("must get called from the ui-thread");
		}
	}

	/**
	 * Exact membership test against the state's recommendation type set.
	 */
	private static boolean recommends(RecommendationType type, final ModelShoppingCart cartState) {
		return cartState.getCartState().getRecommendationTypes().contains(type);
	}

	/**
	 * Case-insensitive prefix test on enum names, e.g. REMOVE_COUPON_BECAUSE_ALREADY_EXPIRED
	 * matches the prefix "REMOVE_COUPON".
	 */
	private static boolean recommendsStartsWith(final String prefix, final ModelShoppingCart cartState) {
		for (RecommendationType type : cartState.getCartState().getRecommendationTypes()) {
			if (type.name().toLowerCase()
					.startsWith(prefix.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the number of recommendation types in the state; it throws if the model is null.
	 */
	private static int recommendations(final ModelShoppingCart modelShoppingCart) {
		return modelShoppingCart.getCartState().getRecommendationTypes().size();
	}
}
