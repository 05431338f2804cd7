package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import androidx.appcompat.app.AppCompatActivity;
import java.util.concurrent.atomic.AtomicReference;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.task.fulfillment.OrderSuccessActivity;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ProductFlow;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.xtci.XTCIService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UnpaidOrderTest extends AppStart {

	/**
	 * The stand-in's payment page answers unpaid: the app offers to try the payment again, the customer
	 * gives up; the order, placed once, shows as received, to be placed once it is paid, and the cart is empty.
	 */
	@Test
	public void anOrderLeftUnpaidEndsAsReceived() throws Exception {
		UIController ui = ProductFlow.up();
		Intent success = OnlinePaymentTest.follow(OnlinePaymentTest.byPayPal(ui), new AtomicReference<>());
		XTCIFulfillmentProcessor.PurchaseResult result = (XTCIFulfillmentProcessor.PurchaseResult) success.getSerializableExtra("extra_purchase_result");
		assertTrue("payment left open", result.isLatePayment());
		String id = result.getPurchases().get(0).getOrderId();
		XTCIService xtci = AbsApplicationCewe.getXtciService(ui.getActivity());
		assertEquals(Integer.valueOf(1), RunningApp.offMain(() -> xtci.getOrderInfo(id).getOrders().size()));
		// the lab numbers its orders one after the other: no second order follows it
		String next = id.substring(0, 7) + String.format("%06d", Integer.parseInt(id.substring(7)) + 1);
		assertEquals(Integer.valueOf(0), RunningApp.offMain(() -> xtci.getOrderInfo(next).getOrders().size()));
		assertTrue(((CWMCart) ui.getCEWE().getModule(CWMCart.class)).isCartEmpty());
		AppCompatActivity done = Robolectric.buildActivity(OrderSuccessActivity.class, success).setup().get();
		assertTrue(AppStart.runUntil(() -> done.getString(R.string.sc_completed_order_intake).equals(String.valueOf(done.getSupportActionBar().getTitle()))));
		assertNull("one state only", AppStart.findText(done.getWindow().getDecorView(), done.getString(R.string.sc_completed_order_confirmation)));
	}
}
