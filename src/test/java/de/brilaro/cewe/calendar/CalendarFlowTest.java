package de.brilaro.cewe.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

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

import de.brilaro.cewe.applib.calendar.ui.task.editor.UIS_EditorCalendar;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ApplicationCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.ProductFlow;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.shoppingcart.Order;

/** J7: a calendar from the start screen to its editor and the cart. */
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

	/** The start screen's tiles make an A4 wall calendar and open its editor; its cart button puts it into the cart. */
	@Test
	public void anA4WallCalendarGoesFromItsEditorToTheCart() throws Exception {
		UIController ui = ProductFlow.up();
		ProductFlow.tap(ui, "Calendars", "Wall calendars", "Calendar a4", "Paper photopaper glossy");
		assertTrue("no editor: " + ui.getCurrentUIS(), AppStart.runUntil(() -> ui.getCurrentUIS() instanceof UIS_EditorCalendar));
		// the editor's cart action
		boolean cart = AppStart.runUntil(() -> ui.getToolBar().getMenu().findItem(R.id.action_cart) != null);
		assertTrue("no cart action: menu " + ui.getToolBar().getMenu().size() + " " + (ui.getToolBar().getMenu().size() > 0 ? ui.getToolBar().getMenu().getItem(0).getTitle() + "/" + ui.getToolBar().getMenu().getItem(1).getTitle() : "") + " on " + ui.getCurrentUIS(), cart);
		ui.getToolBar().getMenu().performIdentifierAction(R.id.action_cart, 0);
		assertTrue("no cart: " + ui.getCurrentUIS(), AppStart.runUntil(() -> ui.getCurrentUIS() instanceof UIS_Shoppingcart));
		// the cart's one order: a calendar of the A4 portrait photo paper wall calendar
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(RunningApp.offMain(() -> AbsApplicationCewe.getCeweResources(app).getArticleProvider()
				.getArticlesByCategories(ArticleCategory.WallCalendar, ArticleCategory.SizeA4, ArticleCategory.Portrait, ArticleCategory.FotoPaperPrint)), RunningApp.offMain(() -> {
			List<Order> orders = AbsApplicationCewe.getMCart(app).getCartmanager().getCart().getOrders();
			assertEquals(1, orders.size());
			return ((CWProjectCalendar) AbsApplicationCewe.getWorkspace(app).load(orders.get(0).getContentId()).get()).getArticleIds();
		}));
	}
}
