/*
 * Keeps a draft of the checkout choices: payment, card and online transfer, address, delivery
 * type, point of sales, and the shipment method with its extra fields. The constructor seeds the
 * draft, and the setters change it as the dialogs go along. Nothing reaches the cart until
 * applyChanges copies every field into the CWMCart module's properties at once, so dropping a
 * CartChanges leaves the cart as it was.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart.checkout_steps;

import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.xtci.enums.CreditCard;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.OnlineTransferMethod;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;

/**
 * The cart settings the checkout's dialogs edit, gathered apart from the cart until
 * {@link #applyChanges()} writes them all to the cart of the CWMCart module. A point of sales id
 * below 0 stands for none.
 */
public class CartChanges {
	private final UIController mController;
	private PaymentMethod mPaymentMethod;
	private CreditCard mCreditCard;
	private OnlineTransferMethod mOnlineTransferMethod;
	private Long mAddress;
	private DeliveryType mDeliveryType;
	private Long mPosId;
	private ShipmentMethod mShipmentMethod;
	private String mUserId;
	private String mMobilePhone;
	private String mShipmentMethodPickupPointId;

	public CartChanges(UIController controller, PaymentMethod paymentMethod, CreditCard creditCard, OnlineTransferMethod onlineTransferMethod,
			Long address, DeliveryType deliveryType, Integer posId, ShipmentMethod shipmentMethod, String userId, String mobilePhone,
			String shipmentMethodPickupPointId) {
		mController = controller;
		mPaymentMethod = paymentMethod;
		mCreditCard = creditCard;
		mOnlineTransferMethod = onlineTransferMethod;
		mAddress = address;
		mDeliveryType = deliveryType;
		// The Integer id is widened to Long and null is kept; setPosId takes a Long directly.
		mPosId = posId == null ? null : posId.longValue();
		mShipmentMethod = shipmentMethod;
		mUserId = userId;
		mMobilePhone = mobilePhone;
		mShipmentMethodPickupPointId = shipmentMethodPickupPointId;
	}

	/**
	 * Writes every field, changed or not, so the properties end up matching this object; a null
	 * field is passed on as null.
	 */
	public void applyChanges() {
		CEWECartProperties props = mController.getCEWE().getModule(CWMCart.class).getProperties();
		props.setPaymentMethod(mPaymentMethod);
		props.setCreditCardType(mCreditCard);
		props.setOnlineTransferMethod(mOnlineTransferMethod);
		props.setShippingAddress(mAddress);
		props.setDeliveryType(mDeliveryType);
		// Null or negative means no point of sales, so -1 gives null and 42 gives 42.
		props.setPointOfSalesLocationId(mPosId == null || mPosId < 0 ? null : mPosId.intValue());
		props.setShipmentMethod(mShipmentMethod);
		props.setShipmentMethodUserId(mUserId);
		props.setShipmentMethodMobilePhone(mMobilePhone);
		props.setShipmentMethodPickupPointId(mShipmentMethodPickupPointId);
	}

	public void setAddress(Long address) {
		mAddress = address;
	}

	public DeliveryType getDeliveryType() {
		return mDeliveryType;
	}

	public void setDeliveryType(DeliveryType deliveryType) {
		mDeliveryType = deliveryType;
	}

	/**
	 * A negative id stands for none; it becomes null only in applyChanges.
	 */
	public void setPosId(Long posId) {
		mPosId = posId;
	}

	public ShipmentMethod getShipmentMethod() {
		return mShipmentMethod;
	}

	public void setShipmentMethod(ShipmentMethod shipmentMethod) {
		mShipmentMethod = shipmentMethod;
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public void setMobilePhone(String mobilePhone) {
		mMobilePhone = mobilePhone;
	}

	public void setShipmentMethodPickupPointId(String shipmentMethodPickupPointId) {
		mShipmentMethodPickupPointId = shipmentMethodPickupPointId;
	}
}
