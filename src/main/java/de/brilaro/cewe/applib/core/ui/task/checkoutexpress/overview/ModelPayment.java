package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview;

import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Payment;

/**
 * The payment chosen for the cart and its name; null while none is.
 */
public class ModelPayment {
	private final Payment mPayment;
	private final String  mName;

	public ModelPayment(Payment payment, String name) {
		mPayment = payment;
		mName = name;
	}

	public Payment getPayment() {
		return mPayment;
	}

	public String getName() {
		return mName;
	}
}
