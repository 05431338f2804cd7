package de.brilaro.cewe.adventcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import de.brilaro.cewe.applib.calendar.ui.task.editor.UIS_EditorAdventCalendar;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ApplicationCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.ProductFlow;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.shoppingcart.Order;

/** J7: an advent calendar from the start screen's calendar tiles through its editor into the cart. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationCeweFotowelt.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AdventCalendarFlowTest {

	@BeforeClass
	public static void startServers() throws Exception {
		AppStart.startServers();
	}

	@AfterClass
	public static void stopServers() {
		AppStart.stopServers();
	}

	/**
	 * The advent tiles (self-filling, landscape) make an advent calendar of that article in its
	 * editor; with a photo dropped onto it, the cart action and the check's Continue put it into the cart.
	 */
	@Test
	public void aSelfFillingAdventCalendarGoesFromItsEditorIntoTheCart() throws Exception {
		UIController ui = ProductFlow.up();
		ProductFlow.tap(ui, "Calendars", "Adventcalendar", "Cal advent self filling category title", "Cal advent 15 self filling title");
		ProductFlow.until(ui, "advent calendar editor", () -> ui.getCurrentUIS() instanceof UIS_EditorAdventCalendar);
		UIS_EditorAdventCalendar<?> editor = (UIS_EditorAdventCalendar<?>) ui.getCurrentUIS();
		assertEquals(List.of(2101), RunningApp.offMain(editor.getProject()::getArticleIds));

		AbsPrjEngineCtrl<?> ctrl = editor.getPrjEngineCtrl();
		assertTrue("drop taken", ProductFlow.dropPhoto(ctrl, ctrl.getData().getGroup(ctrl.getCurrentPrjGrpId())
				.filterPlanes(t -> t.is(PlaneCategory.CUT)).get(0).getInset().asRectF(), new File("target/advent-photo.jpg")));
		Toolbar toolbar = AppStart.findView(ui, Toolbar.class);
		ProductFlow.until(ui, "cart action", () -> toolbar.getMenu().findItem(R.id.action_cart) != null);
		toolbar.getMenu().performIdentifierAction(R.id.action_cart, 0);
		ProductFlow.tap(ui, "Continue");
		ProductFlow.until(ui, "cart", () -> ui.getCurrentUIS() instanceof UIS_Shoppingcart);
		Application app = RuntimeEnvironment.getApplication();
		List<Order> orders = RunningApp.offMain(() -> AbsApplicationCewe.getMCart(app).getCartmanager().getCart().getOrders());
		assertEquals(editor.getProject().getId(), orders.get(0).getContentId());
	}
}
