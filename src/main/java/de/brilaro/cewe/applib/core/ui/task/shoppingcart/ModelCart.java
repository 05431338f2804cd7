package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.model.ShipmentMethod;
import de.brilaro.core.i18n.Money;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.CostType;

import java.util.List;
import java.util.Set;

/**
 * A priced cart: XTCI's calculation of it, the models of its projects and the shipment methods
 * the cart allows.
 */
public class ModelCart {
	private final CartOrderpartsCalculations mCalculatedCart;
	private final List<ModelProject> mProjects;
	private final Set<ShipmentMethod> mAllowedShippingMethods;

	public ModelCart(CartOrderpartsCalculations calculatedCart, List<ModelProject> projects, Set<ShipmentMethod> allowedShippingMethods) {
		mCalculatedCart = calculatedCart;
		mProjects = projects;
		mAllowedShippingMethods = allowedShippingMethods;
	}

	public CartOrderpartsCalculations getCalculatedCart() {
		return mCalculatedCart;
	}

	public List<ModelProject> getProjects() {
		return mProjects;
	}

	/** The cart's total (gross), shipping included. */
	public Money getTotal() {
		return mCalculatedCart.getCost(CostType.TOTAL).getGross();
	}

	/** The shipment methods the cart allows (empty when they are not known). */
	public Set<ShipmentMethod> getAllowedShippingMethods() {
		return mAllowedShippingMethods;
	}

	/** How the cart is delivered (mail order or pick-up), as set in the cart. */
	public DeliveryType getDeliveryType() {
		return new CEWECartProperties(mCalculatedCart.getOriginalCart().getProperties()).getDeliveryType();
	}

	/** The cart's orders are shipped together: one shipping group, none for an empty cart. */
	public int getNumberOfShippingGroups() {
		return mCalculatedCart.getOriginalCart().getOrders().isEmpty() ? 0 : 1;
	}
}
