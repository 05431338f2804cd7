package de.brilaro.cewe.adventcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.ScrollView;

import androidx.appcompat.widget.Toolbar;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import de.brilaro.cewe.applib.calendar.ui.task.assistent.UIS_AdventCalendarAssistPhotoselection;
import de.brilaro.cewe.applib.calendar.ui.task.assistent.UIS_AdventCalendarDesign;
import de.brilaro.cewe.applib.calendar.ui.task.assistent.UIS_OverviewAdventCalendar;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ViewTotal;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ProductFlow;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.printcreative.CreativePrintFlowTest;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.shoppingcart.Order;

/** An advent calendar from the start screen's calendar tiles through its assistant into the cart. */
public class AdventCalendarFlowTest extends AppStart {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * The advent tiles (self-filling, landscape) start its assistant: a gallery photo, the design
	 * chooser listing the portal's whitelisted design, the overview of the advent calendar made of
	 * that article, photo and design; its next button puts it into the cart; the cart's Add products, a
	 * creative print: the cart's subtotal at its end above the bottom bar; Home from there shows the
	 * start screen's tiles.
	 */
	@Test
	public void aSelfFillingAdventCalendarGoesThroughItsAssistantIntoTheCart() throws Exception {
		UIController ui = ProductFlow.up();
		inCart(ui, mTmp.newFolder("DCIM", "Camera"));
		Application app = RuntimeEnvironment.getApplication();
		List<Order> orders = RunningApp.offMain(() -> AbsApplicationCewe.getMCart(app).getCartmanager().getCart().getOrders());
		CWProjectAdventCalendar project = RunningApp.offMain(() -> (CWProjectAdventCalendar) AbsApplicationCewe.getWorkspace(app).load(CWProjectAdventCalendar.class, orders.get(0).getContentId()).get());
		assertEquals(List.of(2101), RunningApp.offMain(project::getArticleIds));
		// the design's page lies on the cover with the design's style sheet
		assertEquals(List.of("/designs/elements/6001/stars.css"), project.getModel().get().getGroup(GroupId.Cover).getSortedAreas().stream()
				.filter(a -> a.hasAbstraction(AreaSVG.class) && a.getAbstraction(AreaSVG.class).getStyleSheet() != null)
				.map(a -> a.getAbstraction(AreaSVG.class).getStyleSheet().join("/")).collect(Collectors.toList()));
		// the cart's Add products, a second product: scrolled to the list's end the subtotal row lies wholly above the bottom bar
		ProductFlow.tap(ui, app.getString(R.string.ec_basket_add_products));
		CreativePrintFlowTest.inCart(ui);
		View total = ProductFlow.untilFound(ui, "subtotal", () -> AppStart.findView(ui, ViewTotal.class) != null && AppStart.findView(ui, ViewTotal.class).isLaidOut() ? AppStart.findView(ui, ViewTotal.class) : null);
		ScrollView list = (ScrollView) total.getParent().getParent();
		list.scrollTo(0, list.getChildAt(0).getHeight());
		View bar = AppStart.findView(ui, ViewButtonNavigationBottomBar.class);
		int[] row = new int[2], barAt = new int[2];
		total.getLocationInWindow(row);
		bar.getLocationInWindow(barAt);
		assertTrue("subtotal " + row[1] + "-" + (row[1] + total.getHeight()) + ", bar from " + barAt[1], row[1] + total.getHeight() <= barAt[1]);
		// Home (the side menu) shows the start screen's tiles, not the advent calendar page visited last
		ProductFlow.home(ui);
	}

	/** From the start screen's calendar tiles a self-filling advent calendar with a gallery photo (put into the folder) and the portal's design, through its assistant into the cart. */
	public static void inCart(UIController ui, File photos) throws Exception {
		ProductFlow.tap(ui, "Calendars", "Advent calendar", "Advent calendar to fill yourself", "Advent calendar to fill, 15 doors");
		ProductFlow.until(ui, "photo selection", () -> ui.getCurrentUIS() instanceof UIS_AdventCalendarAssistPhotoselection);
		ProductFlow.pickPhotos(ui, photos, 1);
		ProductFlow.tapId(ui, R.id.next_button);
		ProductFlow.until(ui, "design chooser", () -> ui.getCurrentUIS() instanceof UIS_AdventCalendarDesign);
		// the tiles: no design, then the whitelisted design 6001 (stubs/dlpportal)
		ProductFlow.until(ui, "design tile", () -> AppStart.findView(ui, RecyclerView.class) != null && AppStart.findView(ui, RecyclerView.class).findViewHolderForAdapterPosition(1) != null);
		RecyclerView designs = AppStart.findView(ui, RecyclerView.class);
		assertEquals(2, designs.getAdapter().getItemCount());
		assertEquals(6001, designs.getAdapter().getItemId(1));
		designs.findViewHolderForAdapterPosition(1).itemView.performClick();
		ProductFlow.tapId(ui, R.id.next_button);
		ProductFlow.until(ui, "overview", () -> ui.getCurrentUIS() instanceof UIS_OverviewAdventCalendar);
		ProductFlow.until(ui, "its title", () -> AppStart.findText(AppStart.findView(ui, Toolbar.class), "Your advent calendar") != null);
		// once the calendar is made, the overview shows its cover; its next is its cart icon
		ProductFlow.until(ui, "cover", () -> ui.getActivity().findViewById(R.id.o_preview_render_view) != null && ui.getActivity().findViewById(R.id.o_preview_render_view).isShown());
		ProductFlow.tapId(ui, R.id.next_button_icon);
		ProductFlow.until(ui, "cart", () -> ui.getCurrentUIS() instanceof UIS_Shoppingcart);
	}
}
