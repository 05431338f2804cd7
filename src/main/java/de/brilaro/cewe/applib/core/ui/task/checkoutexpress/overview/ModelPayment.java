package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview;

import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Payment;

/**
 * The payment chosen for the cart; null while none is.
 */
public class ModelPayment {
	private final Payment mPayment;

	public ModelPayment(Payment payment) {
		mPayment = payment;
	}

	public Payment getPayment() {
		return mPayment;
	}
}
