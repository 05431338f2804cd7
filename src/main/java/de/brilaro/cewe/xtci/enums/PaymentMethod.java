package de.brilaro.cewe.xtci.enums;

/**
 * How an order is paid.
 */
public enum PaymentMethod {
	BILL("BILL"),
	CREDIT_CARD("CREDIT_CARD"),
	PAYU("PAYU"),
	PAYPAL("PAYPAL"),
	DEBIT_NOTE("DEBIT_NOTE"),
	CASH_ON_DELIVERY("CASH_ON_DELIVERY"),
	SOFORTUEBERWEISUNG("SOFORTUEBERWEISUNG"),
	PAYDIREKT("PAYDIREKT"),
	ONLINE_TRANSFER("ONLINE_TRANSFER"),
	PAYMENT_AT_STORE("PAYMENT_AT_STORE"),
	TRUSTLY("TRUSTLY"),
	BRAZILIANCHECKCARD("BRAZILIANCHECKCARD");

	private final String id;

	PaymentMethod(String id) {
		this.id = id;
	}

	/**
	 * The value XTCI sends for it.
	 */
	public String getId() {
		return id;
	}

	/**
	 * The constant XTCI's value stands for, null for an unknown value.
	 */
	public static PaymentMethod fromId(String id) {
		for (PaymentMethod v : values()) {
			if (v.id.equals(id)) {
				return v;
			}
		}
		return null;
	}
}
