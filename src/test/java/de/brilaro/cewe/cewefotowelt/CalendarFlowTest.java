package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.List;

import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.shoppingcart.Order;

@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationCeweFotowelt.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class CalendarFlowTest {

	@BeforeClass
	public static void startServers() throws Exception {
		AppStart.startServers();
	}

	@AfterClass
	public static void stopServers() {
		AppStart.stopServers();
	}

	/**
	 * A wall calendar article as the start screen's calendar tile opens it: a calendar in the
	 * default design; its overview puts it into the cart.
	 */
	@Test
	public void aWallCalendarGoesFromItsOverviewIntoTheCart() throws Exception {
		UIController ui = ProductFlow.up();
		int article = AbsApplicationCewe.getCeweResources(RuntimeEnvironment.getApplication()).getArticleProvider().getArticlesByCategories(ArticleCategory.WallCalendar).get(0);
		// as CalendarTile, off the main thread
		Forked.fork(() -> ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, ui, "start screen calendar", article, false, null));
		ProductFlow.next(ui, "UIS_CalendarOverview");
		ProductFlow.screen(ui, "UIS_Shoppingcart");

		List<Order> orders = RunningApp.offMain(() -> AbsApplicationCewe.getMCart(RuntimeEnvironment.getApplication()).getCartmanager().getCart().getOrders());
		assertEquals(1, orders.size());
	}
}
