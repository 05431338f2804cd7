/*
 * Stores a sticky order with an access code and then a plain order through
 * DfmOrderManager.updateOrder, so the plain order is the last one updated. removeDisposableOrders
 * then drops the plain order and leaves the sticky one. buryOrder removes the sticky order, after
 * which getLastStickyOrder returns null.
 */
package de.brilaro.cewe.applib.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.brilaro.cewe.applib.print.ui.task.dfm_order.DfmOrderManager;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.model.DfmOrder;

@RunWith(RobolectricTestRunner.class)
public class DfmOrderManagerTest {

	/** A sticky order's pickup code survives the start screen's clean-up until it is buried. */
	@Test
	public void stickyOrderStaysUntilBuried() {
		Context c = RuntimeEnvironment.getApplication();
		DfmOrder sticky = new DfmOrder("p1", false, "Main Street 1");
		// updateOrder takes the order together with a block of changes that are applied to it.
		DfmOrderManager.updateOrder(c, sticky, () -> {
			sticky.setIsSticky(true);
			sticky.setAccessCode("A7K2");
		});
		DfmOrder plain = new DfmOrder("p2", false, "Main Street 1");
		DfmOrderManager.updateOrder(c, plain, () -> plain.setTransferOnline(true));

		// p2 was updated second, so it counts as the last updated order until the clean-up removes
		// it.
		assertEquals("p2", DfmOrderManager.getLastUpdated(c).getProjectId());
		DfmOrderManager.removeDisposableOrders(c);
		assertEquals("p1", DfmOrderManager.getLastUpdated(c).getProjectId());
		assertEquals("A7K2", DfmOrderManager.getLastStickyOrder(c).getAccessCode());

		DfmOrderManager.buryOrder(c, DfmOrderManager.getLastStickyOrder(c));
		assertNull(DfmOrderManager.getLastStickyOrder(c));
	}
}
