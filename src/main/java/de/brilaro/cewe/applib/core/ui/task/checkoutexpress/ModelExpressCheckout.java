/*
 * Immutable bundle of the cart, its state, each express-checkout section model (login, billing and
 * shipping address, payment, store, pickup point, last used, loyalty program, customer card) and
 * one binding flag, so the whole checkout can be handed to the view in one call. Every field is
 * final and assigned only in the constructor, and each getter returns the stored reference as it
 * was passed in, with no null checks.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartState;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelAddress;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelCustomerCard;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelLastUsed;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelLogin;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelLoyaltyProgram;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelPayment;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelPickupPoint;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelStore;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelCart;

public class ModelExpressCheckout {
	private final ModelCart mModelCart;
	private final CartState mCartState;
	private final ModelLogin mLogin;
	/**
	 * Billing and shipping share the ModelAddress type, so only the constructor argument position
	 * decides which is which.
	 */
	private final ModelAddress mAddressBilling;
	private final ModelPayment mPayment;
	private final ModelAddress mAddressShipping;
	private final ModelStore mModelStore;
	private final ModelPickupPoint mModelPickupPoint;
	private final ModelLastUsed mModelLastUsed;
	private final ModelLoyaltyProgram mModelLoyaltyProgram;
	private final ModelCustomerCard mModelCustomerCard;
	/**
	 * Stored as given and exposed through isOrderAtHomeBinding; nothing in this class interprets
	 * it.
	 */
	private final boolean mOrderAtHomeIsBinding;


	/**
	 * Both addresses have the same type and are split by the payment argument (billing before it,
	 * shipping after it), so swapping them still compiles but shows the wrong address in each
	 * section.
	 */
	public ModelExpressCheckout(CartState cartState,
			ModelCart modelCart,
			ModelLogin login,
			ModelAddress addressBilling,
			ModelPayment payment,
			ModelAddress addressShipping,
			ModelStore modelStore,
			ModelPickupPoint modelPickupPoint,
			ModelLastUsed modelLastUsed,
			ModelLoyaltyProgram modelLoyaltyProgram,
			ModelCustomerCard modelCustomerCard,
			boolean orderAtHomeBinding) {
		mModelCart = modelCart;
		mCartState = cartState;
		mLogin = login;
		mAddressBilling = addressBilling;
		mPayment = payment;
		mAddressShipping = addressShipping;
		mModelStore = modelStore;
		mModelPickupPoint = modelPickupPoint;
		mModelLastUsed = modelLastUsed;
		mModelLoyaltyProgram = modelLoyaltyProgram;
		mModelCustomerCard = modelCustomerCard;
		mOrderAtHomeIsBinding = orderAtHomeBinding;
	}

	public ModelCart getModelCart() {
		return mModelCart;
	}

	public ModelLogin getLogin() {
		return mLogin;
	}

	public ModelAddress getAddressBilling() {
		return mAddressBilling;
	}

	public ModelPayment getPayment() {
		return mPayment;
	}

	public ModelAddress getAddressShipping() {
		return mAddressShipping;
	}

	public CartState getCartState() {
		return mCartState;
	}

	public ModelLastUsed getLastUsed() {
		return mModelLastUsed;
	}

	/**
	 * Returns the store model under the name getStoreLocation, so callers use that name rather
	 * than one matching the field.
	 */
	public ModelStore getStoreLocation() {
		return mModelStore;
	}

	/**
	 * The getter name keeps the field's prefix, and callers must use this exact spelling.
	 */
	public ModelPickupPoint getmModelPickupPoint() {
		return mModelPickupPoint;
	}

	public ModelLoyaltyProgram getModelLoyaltyProgram() {
		return mModelLoyaltyProgram;
	}

	public ModelCustomerCard getModelCustomerCard() {
		return mModelCustomerCard;
	}

	public boolean isOrderAtHomeBinding() {
		return mOrderAtHomeIsBinding;
	}
}
