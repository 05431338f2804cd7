package de.brilaro.cewe.cart;

import de.brilaro.cewe.xtci.enums.CreditCard;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.cewe.xtci.enums.OnlineTransferMethod;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.model.CouponCampaign;
import de.brilaro.cewe.xtci.model.CouponData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The checkout choices kept in a cart's properties: delivery and shipment, payment, addresses,
 * the store, coupons. Each is stored as text under its own key; setting null removes it.
 */
public class CEWECartProperties {

	static final String DELIVERY_TYPE = "DELIVERY_TYPE";
	static final String SHIPMENT_METHOD = "SHIPMENT_METHOD";
	static final String SHIPMENT_METHOD_PICKUP_POINT_ID = "SHIPMENT_METHOD_PICKUP_POINT_ID";
	static final String SHIPMENT_METHOD_USER_ID = "SHIPMENT_METHOD_USER_ID";
	static final String SHIPMENT_METHOD_MOBILE_PHONE = "SHIPMENT_METHOD_MOBILE_PHONE";
	static final String PAYMENT_METHOD = "PAYMENT_METHOD";
	static final String CREDIT_CARD_TYPE = "CREDIT_CARD_TYPE";
	static final String ONLINE_TRANSFER_METHOD = "ONLINE_TRANSFER_METHOD";
	static final String INPUT_SOURCE = "INPUT_SOURCE";
	static final String POINT_OF_SALES_LOCATION_ID = "POINT_OF_SALES_LOCATION_ID";
	static final String SHIPPING_ADDRESS = "SHIPPING_ADDRESS";
	static final String BILLING_ADDRESS = "BILLING_ADDRESS";
	static final String COUPONS = "COUPONS";
	static final String TRANSFER_COUPON_ORDERS = "TRANSFER_COUPON_ORDERS";

	// separates the entries of a list, and campaign and code of a coupon
	private static final String ENTRY_SEPARATOR = "\n";
	private static final String PART_SEPARATOR = "\t";

	private final Map<String, String> mProperties;

	/**
	 * Reads and writes the given properties (those of a cart).
	 */
	public CEWECartProperties(Map<String, String> properties) {
		mProperties = properties;
	}

	public Map<String, String> getProperties() {
		return mProperties;
	}

	private void put(String key, Object value) {
		if (value == null) {
			mProperties.remove(key);
		} else {
			mProperties.put(key, value instanceof Enum ? ((Enum<?>) value).name() : value.toString());
		}
	}

	private <E extends Enum<E>> E getEnum(String key, Class<E> type) {
		String v = mProperties.get(key);
		if (v == null) {
			return null;
		}
		try {
			return Enum.valueOf(type, v);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private Long getLong(String key) {
		String v = mProperties.get(key);
		return v == null ? null : Long.valueOf(v);
	}

	public DeliveryType getDeliveryType() {
		return getEnum(DELIVERY_TYPE, DeliveryType.class);
	}

	public void setDeliveryType(DeliveryType type) {
		put(DELIVERY_TYPE, type);
	}

	public ShipmentMethod getShipmentMethod() {
		return getEnum(SHIPMENT_METHOD, ShipmentMethod.class);
	}

	public void setShipmentMethod(ShipmentMethod method) {
		put(SHIPMENT_METHOD, method);
	}

	public String getShipmentMethodPickupPointId() {
		return mProperties.get(SHIPMENT_METHOD_PICKUP_POINT_ID);
	}

	public void setShipmentMethodPickupPointId(String id) {
		put(SHIPMENT_METHOD_PICKUP_POINT_ID, id);
	}

	public String getShipmentMethodUserId() {
		return mProperties.get(SHIPMENT_METHOD_USER_ID);
	}

	public void setShipmentMethodUserId(String id) {
		put(SHIPMENT_METHOD_USER_ID, id);
	}

	public String getShipmentMethodMobilePhone() {
		return mProperties.get(SHIPMENT_METHOD_MOBILE_PHONE);
	}

	public void setShipmentMethodMobilePhone(String phone) {
		put(SHIPMENT_METHOD_MOBILE_PHONE, phone);
	}

	public PaymentMethod getPaymentMethod() {
		return getEnum(PAYMENT_METHOD, PaymentMethod.class);
	}

	public void setPaymentMethod(PaymentMethod method) {
		put(PAYMENT_METHOD, method);
	}

	public CreditCard getCreditCardType() {
		return getEnum(CREDIT_CARD_TYPE, CreditCard.class);
	}

	public void setCreditCardType(CreditCard card) {
		put(CREDIT_CARD_TYPE, card);
	}

	public OnlineTransferMethod getOnlineTransferMethod() {
		return getEnum(ONLINE_TRANSFER_METHOD, OnlineTransferMethod.class);
	}

	public void setOnlineTransferMethod(OnlineTransferMethod method) {
		put(ONLINE_TRANSFER_METHOD, method);
	}

	public InputSource getInputSource() {
		return getEnum(INPUT_SOURCE, InputSource.class);
	}

	public void setInputSource(InputSource source) {
		put(INPUT_SOURCE, source);
	}

	/**
	 * The store orders are picked up from, null when none is chosen.
	 */
	public Integer getPointOfSalesLocationId() {
		String v = mProperties.get(POINT_OF_SALES_LOCATION_ID);
		return v == null ? null : Integer.valueOf(v);
	}

	public void setPointOfSalesLocationId(Integer id) {
		put(POINT_OF_SALES_LOCATION_ID, id);
	}

	/**
	 * The id of the customer's shipping address, null when none is chosen.
	 */
	public Long getShippingAddress() {
		return getLong(SHIPPING_ADDRESS);
	}

	public void setShippingAddress(Long addressId) {
		put(SHIPPING_ADDRESS, addressId);
	}

	/**
	 * The id of the customer's billing address, null when none is chosen.
	 */
	public Long getBillingAddress() {
		return getLong(BILLING_ADDRESS);
	}

	public void setBillingAddress(Long addressId) {
		put(BILLING_ADDRESS, addressId);
	}

	/**
	 * The coupons put on the order, null when there are none.
	 */
	public ArrayList<CouponData> getCouponData() {
		String v = mProperties.get(COUPONS);
		if (v == null) {
			return null;
		}
		ArrayList<CouponData> ret = new ArrayList<>();
		for (String entry : v.split(ENTRY_SEPARATOR)) {
			String[] parts = entry.split(PART_SEPARATOR, -1);
			CouponData d = new CouponData();
			d.setCampaign(new CouponCampaign(parts[0], parts.length > 1 ? parts[1] : ""));
			ret.add(d);
		}
		return ret;
	}

	public void setCouponData(List<CouponData> coupons) {
		if (coupons == null || coupons.isEmpty()) {
			put(COUPONS, null);
			return;
		}
		StringBuilder b = new StringBuilder();
		for (CouponData d : coupons) {
			if (b.length() > 0) {
				b.append(ENTRY_SEPARATOR);
			}
			b.append(d.getCampaign().getCampaignNo()).append(PART_SEPARATOR).append(d.getCampaign().getCode());
		}
		put(COUPONS, b.toString());
	}

	/**
	 * The codes of the coupons put on the order, as XTCI prices the order with them.
	 */
	public List<String> getCouponCodes() {
		List<String> codes = new ArrayList<>();
		if (getCouponData() != null) {
			for (CouponData d : getCouponData()) {
				codes.add(d.getCampaign().getCode());
			}
		}
		return codes;
	}

	/**
	 * The orders (by their calculation hashes) a transfer coupon applies to, null when none does.
	 */
	public List<String> getOrdersApplicableForTransferCoupon() {
		String v = mProperties.get(TRANSFER_COUPON_ORDERS);
		return v == null ? null : new ArrayList<>(Arrays.asList(v.split(ENTRY_SEPARATOR)));
	}

	public void setOrdersApplicableForTransferCoupon(List<String> orderHashes) {
		put(TRANSFER_COUPON_ORDERS, orderHashes == null || orderHashes.isEmpty() ? null : String.join(ENTRY_SEPARATOR, orderHashes));
	}
}
