package de.brilaro.cewe.prints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.UIS_CheckoutExpress;
import de.brilaro.cewe.applib.core.ui.task.fulfillment.OrderSuccessActivity;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.CheckoutTest;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.DfmOrderManager;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.UIS_DfmChooseTransfer;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.UIS_DfmStickyCode;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.model.DfmOrder;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.view.ViewDfmCode;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ProductFlow;
import de.brilaro.cewe.cewefotowelt.ui.UIController;

/** Instant prints from the start screen through the nearest store and a gallery photo to the checkout of its photos sent over the internet, bought: its pickup code shows, and again on the next start. */
public class InstantPrintFlowTest extends AppStart {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/** The order of the instant print project is kept for the store picked; once bought its pickup code shows, and again after a restart. */
	@Test
	public void thePickupCodeShowsAgainAfterARestart() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		AppStart.deviceAt(53.14, 8.21);
		UIController ui = ProductFlow.up();
		CheckoutTest.newCustomer();
		ProductFlow.tap(ui, "Instant prints", "Find a store", "Photo shop Altstadt", "Choose this store");
		ProductFlow.pickPhotos(ui, mTmp.newFolder("DCIM", "Camera"), 1);
		ProductFlow.tapId(ui, R.id.next_button);
		ProductFlow.tap(ui, "Next", "Order");
		ProductFlow.until(ui, "transfer choice", () -> ui.getCurrentUIS() instanceof UIS_DfmChooseTransfer);
		ProductFlow.tap(ui, "Send the photos now");
		ProductFlow.until(ui, "checkout", () -> ui.getCurrentUIS() instanceof UIS_CheckoutExpress);

		DfmOrder order = DfmOrderManager.getLastUpdated(app);
		assertEquals("Marktplatz 5, 26122 Oldenburg", order.getStoreAddress());
		assertTrue("sent online", order.isTransferOnline());

		// bought: the success screen shows the store's pickup code, and so does the next start
		CheckoutTest.payByInvoice();
		Activity transfer = CheckoutTest.buy(ui);
		AtomicReference<Intent> success = new AtomicReference<>();
		assertTrue("order success", AppStart.runUntil(() -> CheckoutTest.started(transfer, OrderSuccessActivity.class, success)));
		Activity done = Robolectric.buildActivity(OrderSuccessActivity.class, success.get()).setup().get();
		assertTrue("no pickup code", AppStart.runUntil(() -> AppStart.findView(done.getWindow().getDecorView(), ViewDfmCode.class) != null));
		String code = DfmOrderManager.getLastStickyOrder(app).getAccessCode();
		assertTrue("code " + code, AppStart.runUntil(() -> AppStart.findText(done.getWindow().getDecorView(), code) != null));

		UIController restarted = AppStart.launch();
		assertTrue("no pickup code after the restart: " + restarted.getCurrentUIS(), AppStart.runUntil(() -> restarted.getCurrentUIS() instanceof UIS_DfmStickyCode));
		assertTrue("no code " + code, AppStart.runUntil(() -> AppStart.findText(restarted.getActivity().getWindow().getDecorView(), code) != null));
	}
}
