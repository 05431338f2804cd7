package de.brilaro.cewe.prints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ProductFlow;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.shoppingcart.Order;

/** J8: glossy photo prints from the start screen through the photo selection and the print list to the cart. */
public class PrintsFlowTest extends AppStart {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/** Two gallery photos, one of them printed twice, go into the cart as three prints. */
	@Test
	public void photoPrintsGoFromTheirListToTheCart() throws Exception {
		UIController ui = ProductFlow.up();
		ProductFlow.tap(ui, "Photos", "Photo prints, glossy");
		ProductFlow.pickPhotos(ui, mTmp.newFolder("DCIM", "Camera"), 2);
		ProductFlow.tapId(ui, R.id.next_button);
		ProductFlow.tap(ui, "Next", "+", "Order", "Order anyway");
		ProductFlow.until(ui, "cart", () -> ui.getCurrentUIS() instanceof UIS_Shoppingcart);

		List<Order> orders = RunningApp.offMain(() -> AbsApplicationCewe.getMCart(RuntimeEnvironment.getApplication()).getCartmanager().getCart().getOrders());
		assertEquals(1, orders.size());
		int prints = RunningApp.offMain(() -> {
			CWProjectAbstractPrints project = (CWProjectAbstractPrints) AbsApplicationCewe.getWorkspace(RuntimeEnvironment.getApplication()).load(orders.get(0).getContentId()).get();
			return project.getPrints().stream().mapToInt(p -> p.quantity().isPresent() ? p.quantity().get() : 1).sum();
		});
		assertEquals(3, prints);
	}
}
