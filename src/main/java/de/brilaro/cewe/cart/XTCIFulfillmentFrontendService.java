package de.brilaro.cewe.cart;

import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.xtci.enums.SessionEndReason;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What a purchase tells and asks the user interface, reached through the message bus under
 * {@link XTCIFulfillmentProcessor#MBUS_FULFILLMENT_FRONTEND_SERVICE}. The calls come from the
 * purchase's thread; those answering a value wait for the user.
 */
public interface XTCIFulfillmentFrontendService {

	void onProgress(XTCIFulfillmentProcessor.FulfillmentProgress progress);

	/**
	 * The XTCI order ids the purchase placed so far.
	 */
	void notifyOrders(List<String> orderIds);

	void notifyProduced(XTCIFulfillmentProcessor.ProducerProgress progress);

	void notifyProducedArea(XTCIFulfillmentProcessor.AreaProducerProgress progress);

	/**
	 * The first order is about to be placed: from now on the purchase can no longer be cancelled.
	 */
	void signalCancellationNoLongerPossible();

	/**
	 * Shows the payment form of one order; answers what the payment provider answered, null when
	 * the user left it.
	 */
	ProviderResponse executeFormbasedPayment(XTCIFulfillmentProcessor.PurchaseFormPaymentContext paymentContext);

	void onPurchaseComplete(XTCIFulfillmentProcessor.PurchaseResult result, Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderIdMap,
							String purchaseCode);

	void onPurchaseCanceled(String purchaseId, boolean isConfirmed, Throwable error);

	/**
	 * A step failed; answers whether to try it again (false cancels the purchase).
	 */
	boolean retryAgain(Throwable e);

	/**
	 * XTCI found an order of the same content; answers whether to order again anyway.
	 */
	boolean disableDuplicateCheck(Throwable e);

	SessionEndReason getSessionEndReason();
}
