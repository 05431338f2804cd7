package de.brilaro.cewe.applib.print.model;

import de.brilaro.cewe.xtci.CodeException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.PaymentMethod;

import java.util.List;

/**
 * The ways to order prints at home and pick them up in the store: the photos go to the store by
 * cable (at the kiosk) or over the internet, and are paid in the store or online. Which are
 * offered follows from the payment methods the service offers.
 */
public enum OrderAtHomeVariant {
	TransferByCable_PayInStore(false, Category.PayInStore),
	TransferByCable_PayPerInternet(false, Category.PayPerInternet),
	TransferByInternet_PayInStore(true, Category.PayInStore),
	TransferByInternet_PayPerInternet(true, Category.PayPerInternet);

	public enum Category {
		PayInStore,
		PayPerInternet
	}

	private final boolean transferByInternet;
	private final Category category;

	OrderAtHomeVariant(boolean transferByInternet, Category category) {
		this.transferByInternet = transferByInternet;
		this.category = category;
	}

	public boolean isTransferByInternet() {
		return transferByInternet;
	}

	public Category getCategory() {
		return category;
	}

	/**
	 * Paying in the store needs the service's payment at store; paying online needs any other
	 * payment method.
	 */
	public boolean isSupported(XTCIService xtci) throws CodeException {
		List<PaymentMethod> methods = xtci.getOrderingDetails().getContent().getPaymentMethods();
		if (category == Category.PayInStore) {
			return methods.contains(PaymentMethod.PAYMENT_AT_STORE);
		}
		for (PaymentMethod m : methods) {
			if (m != PaymentMethod.PAYMENT_AT_STORE) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasSupportedCategory(XTCIService xtci, Category category) throws CodeException {
		for (OrderAtHomeVariant v : values()) {
			if (v.category == category && v.isSupported(xtci)) {
				return true;
			}
		}
		return false;
	}
}
