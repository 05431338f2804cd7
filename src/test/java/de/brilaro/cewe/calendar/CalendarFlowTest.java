package de.brilaro.cewe.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.brilaro.cewe.applib.calendar.ui.task.assistent.UIS_AssistentTitleCAL;
import de.brilaro.cewe.applib.calendar.ui.task.assistent.UIS_StyleSelectionCalendar;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;
import de.brilaro.cewe.applib_book.PhotobookFlowTest;
import de.brilaro.cewe.applib.calendar.ui.task.editor.UIS_EditorCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.settings.EditorSettingsCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.overview.UIS_CalendarOverview;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.views.flownavigation.ViewFlowNavigation;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.ui.task.PhotoselectionStepTest;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.ui.views.filepicker.ViewNewFileSelection;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ProductFlow;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.shoppingcart.Order;

import com.brilaro.wdg.RectF;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.WeekFields;
import java.util.List;

import std.datasource.DS;

/** A calendar from the start screen's tiles through its assistant, overview and editor into the cart. */
public class CalendarFlowTest extends AppStart {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * The start screen's tiles (wall calendar, A4 portrait, photo paper) start the assistant: the
	 * first style, the start month, a gallery photo make a calendar of that article in that design;
	 * with the overview on (a developer setting) its months show there, a month opens the editor.
	 * The editor's cart action runs the project check, which keeps the empty calendar from the cart.
	 */
	@Test
	public void anA4WallCalendarGoesThroughItsAssistantAndOverviewIntoTheCart() throws Exception {
		UIController ui = ProductFlow.up();
		Application app = RuntimeEnvironment.getApplication();
		RunningApp.offMain(() -> { AbsApplicationCewe.getMConfiguration(app).getPhotoworldConfiguration().setCalendarOverviewEnabled(true); return null; });
		ProductFlow.tap(ui, "Calendars", "Wall calendars", "Wall calendar A4, portrait", "Glossy photo paper");
		ProductFlow.until(ui, "style selection", () -> ui.getCurrentUIS() instanceof UIS_StyleSelectionCalendar);
		// the first style's preview shows the design's picture, not the loading drawable
		ProductFlow.until(ui, "style preview", () -> ui.getActivity().findViewById(R.id.previewView) instanceof ImageView v && v.getDrawable() instanceof BitmapDrawable);
		// its price whole beside the next button
		PhotobookFlowTest.priceWholeBesideTheButton(ui, AppStart.findView(ui, ViewButtonNavigationBottomBar.class));
		ProductFlow.tapId(ui, R.id.next_button);
		ProductFlow.until(ui, "start month", () -> ui.getCurrentUIS() instanceof UIS_AssistentTitleCAL);
		// April of the last year offered (2028 in 2026: it begins on a Saturday)
		EditorSettingsCalendar.ViewStartDate start = AppStart.findView(ui, EditorSettingsCalendar.ViewStartDate.class);
		Spinner startMonth = (Spinner) start.getChildAt(1), year = (Spinner) start.getChildAt(2);
		startMonth.setSelection(3);
		year.setSelection(year.getCount() - 1);
		int startYear = Integer.parseInt((String) year.getSelectedItem());
		ProductFlow.tapId(ui, R.id.next_button);
		ProductFlow.pickPhotos(ui, mTmp.newFolder("DCIM", "Camera"), 3);
		ProductFlow.tapId(ui, R.id.next_button);
		ProductFlow.until(ui, "calendar overview", () -> ui.getCurrentUIS() instanceof UIS_CalendarOverview);
		RecyclerView months = AppStart.findView(ui, RecyclerView.class);
		ProductFlow.until(ui, "overview's months", () -> months.getAdapter() != null && months.getAdapter().getItemCount() == 13 && months.getChildCount() > 0);
		// the cover's picture is rendered at the list's size (1×1 while the list was 0 high)
		ProductFlow.until(ui, "cover's picture", () -> ((ImageView) months.getChildAt(0).findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable d
				&& d.getIntrinsicHeight() > months.getHeight() / 2);
		// it shows the design's page (its background), not a clear bitmap
		android.graphics.Bitmap cover = ((BitmapDrawable) ((ImageView) months.getChildAt(0).findViewById(R.id.image)).getDrawable()).getBitmap();
		assertTrue(android.graphics.Color.alpha(cover.getPixel(cover.getWidth() / 2, cover.getHeight() / 2)) > 0);
		months.scrollToPosition(1);
		ProductFlow.until(ui, "first month", () -> months.findViewHolderForAdapterPosition(1) != null);
		months.findViewHolderForAdapterPosition(1).itemView.performClick();
		ProductFlow.until(ui, "calendar editor", () -> ui.getCurrentUIS() instanceof UIS_EditorCalendar);
		// back in the overview (laid out again while its bar hid) the top month shows whole above the bar, its picture centred; it opens the editor again
		int[] presses = {0};
		ProductFlow.until(ui, "calendar overview again", () -> {
			if (presses[0]++ % 30 == 0 && ui.getCurrentUIS() instanceof UIS_EditorCalendar) ui.getActivity().getOnBackPressedDispatcher().onBackPressed();
			return ui.getCurrentUIS() instanceof UIS_CalendarOverview;
		});
		RecyclerView again = AppStart.findView(ui, RecyclerView.class);
		View bar = ui.getActivity().findViewById(R.id.bottom_bar);
		ProductFlow.until(ui, "the top month whole above the bar", () -> {
			View month = again.getChildAt(0);
			View image = month == null ? null : month.findViewById(R.id.image);
			if (image == null || !bar.isShown() || !(((ImageView) image).getDrawable() instanceof BitmapDrawable)) return false;
			Rect name = new Rect(), under = new Rect();
			month.findViewById(R.id.info_text).getGlobalVisibleRect(name);
			bar.getGlobalVisibleRect(under);
			return name.height() == month.findViewById(R.id.info_text).getHeight() && name.bottom <= under.top && Math.abs(image.getLeft() - (month.getWidth() - image.getRight())) <= 1;
		});
		again.scrollToPosition(1);
		ProductFlow.until(ui, "first month again", () -> again.findViewHolderForAdapterPosition(1) != null);
		again.findViewHolderForAdapterPosition(1).itemView.performClick();
		ProductFlow.until(ui, "calendar editor", () -> ui.getCurrentUIS() instanceof UIS_EditorCalendar);
		CWProject<?> project = ((UIS_EditorCalendar<?>) ui.getCurrentUIS()).getProject();
		ProjectDocumentCalendar doc = (ProjectDocumentCalendar) project.getModel().get();
		assertEquals("1001", doc.getSettings().getDesignElementId());
		// the first month's page is the design's month template with its name, year and days: the 1st in its weekday's column
		Area page = doc.getGroup(GroupId.valueOf("Month1")).getSortedAreas().stream().filter(a -> a.hasAbstraction(AreaSVG.class)).findFirst().get();
		String svg = new String(RunningApp.offMain(() -> DS.readBytes(project.getData(), page.getAbstraction(AreaSVG.class).getSVG().toPath()).get()), StandardCharsets.UTF_8);
		assertTrue(svg, svg.contains(">April " + startYear + "<"));
		int column = (LocalDate.of(startYear, 4, 1).getDayOfWeek().getValue() - WeekFields.of(doc.getSettings().getLocale()).getFirstDayOfWeek().getValue() + 7) % 7;
		assertTrue(svg, svg.contains("x=\"" + column * 120 + "\" y=\"0\">1<") && svg.contains(">30</text>"));
		assertTrue(RunningApp.offMain(() -> AbsApplicationCewe.getCeweResources(app).getArticleProvider()
				.getArticlesByCategories(ArticleCategory.WallCalendar, ArticleCategory.SizeA4, ArticleCategory.Portrait, ArticleCategory.FotoPaperPrint)).containsAll(RunningApp.offMain(project::getArticleIds)));
		Toolbar toolbar = AppStart.findView(ui, Toolbar.class);
		ProductFlow.until(ui, "cart action", () -> toolbar.getMenu().findItem(R.id.action_cart) != null);
		toolbar.getMenu().performIdentifierAction(R.id.action_cart, 0);
		// the project check finds every page empty: its Continue only tells so
		ProductFlow.tap(ui, "Continue");
		AppStart.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.project_issues_hint_product_empty), ShadowToast.getTextOfLatestToast());
		assertTrue(ui.getCurrentUIS() instanceof UIS_EditorCalendar);

		// the photo bar's picker opens on the photos chosen in the assistant; a photo picked there lands on the month's photo, the check's Continue orders the calendar
		AbsPrjEngineCtrl<?> ctrl = ((UIS_EditorCalendar<?>) ui.getCurrentUIS()).getPrjEngineCtrl();
		ProductFlow.tap(ui, "Photos");
		ViewNewFileSelection picker = ProductFlow.untilFound(ui, "photo bar", () -> {
			ViewNewFileSelection p = AppStart.findView(ui, ViewNewFileSelection.class);
			return p != null && p.isShown() && p.getHeight() > 0 ? p : null;
		});
		PhotoselectionStepTest.shows(picker, 3, "the photos chosen in the assistant");
		PhotoselectionStepTest.browse(picker, 3, "Camera roll", "Camera");
		PhotoselectionStepTest.list(picker).getChildAt(0).performClick();
		Area photo = ProductFlow.untilFound(ui, "photo on the month", () -> {
			for (Area a : ctrl.getData().getGroup(ctrl.getCurrentPrjGrpId()).getSortedAreas()) if (a.getType() == AreaType.Image && a.getAbstraction(AreaImage.class).getImage() != null) return a;
			return null;
		});
		// in the month template's photo area, above the days (the cover's reaches down over them)
		assertTrue(photo.getTop() + photo.getHeight() < page.getTop() + page.getHeight() * 0.7f);
		// the month's foot, with its last days, lies above the storyboard
		RectF cut = ctrl.getData().getGroup(ctrl.getCurrentPrjGrpId()).filterPlanes(t -> t.is(PlaneCategory.CUT)).get(0).getInset().asRectF();
		float[] foot = {cut.left, cut.bottom};
		ctrl.getEngineRender().getViewMatrix().mapPoints(foot, foot);
		int[] engine = new int[2], storyboard = new int[2];
		ctrl.getView(app).getLocationInWindow(engine);
		AppStart.findView(ui, ViewFlowNavigation.class).getLocationInWindow(storyboard);
		assertTrue(engine[1] + foot[1] + " over " + storyboard[1], engine[1] + foot[1] <= storyboard[1] + 1);
		toolbar.getMenu().performIdentifierAction(R.id.action_cart, 0);
		ProductFlow.tap(ui, "Continue");
		ProductFlow.until(ui, "cart", () -> ui.getCurrentUIS() instanceof UIS_Shoppingcart);
		List<Order> orders = RunningApp.offMain(() -> AbsApplicationCewe.getMCart(app).getCartmanager().getCart().getOrders());
		assertEquals(project.getId(), orders.get(0).getContentId());
	}
}
