/*
 * A Robolectric test of glossy photo prints from the start screen to the cart. It picks two
 * gallery photos it makes itself, one 3000x2000 and one 300x200. It waits for the print list to
 * show both rows, finds the big print by its print resource size and opens its editor. In the
 * editor it checks the format, aspect, crop and quantity controls and how the bottom sheets are
 * laid out. It then moves to the tiny print to see its warning, orders both prints and counts the
 * prints in the ordered project. The page helper draws the screen so the print drawables render.
 * The collect helper walks the view tree, and the state helper reads a sheet's BottomSheetBehavior
 * state.
 */
package de.brilaro.cewe.prints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.print.drawables.AbsPrintDrawable;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.AbsUIS_PrintList;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.views.ViewBottomSheet;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.views.ViewBottomSheetFormat;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.views.ViewImageEditor;
import de.brilaro.cewe.applib.print.view.ViewInfoButton;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ProductFlow;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.util.UtilPrintProduction;
import de.brilaro.shoppingcart.Order;
import de.brilaro.wdg.android.AndroidGraphics;

/** Glossy photo prints from the start screen through the photo selection, the print list and the print editor to the cart. */
public class PrintsFlowTest extends AppStart {

	/**
	 * The generated photos go into a DCIM/Camera folder under this temporary folder.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * A big (3000x2000) and a tiny (300x200) gallery photo become prints; only the tiny one is
	 * flagged as too low in resolution, in the print editor and at the order. A tap on the big
	 * one's row opens the editor: it is turned to 13x18, cropped by a drag and printed twice; the
	 * cart holds three prints.
	 */
	@Test
	public void photoPrintsGoFromTheirListThroughTheEditorToTheCart() throws Exception {
		UIController ui = ProductFlow.up();
		ProductFlow.tap(ui, "Photos", "Photo prints, glossy");
		ProductFlow.pickPhotos(ui, mTmp.newFolder("DCIM", "Camera"), new int[]{3000, 2000}, new int[]{300, 200});
		ProductFlow.tapId(ui, R.id.next_button);
		ProductFlow.tap(ui, "Next");
		// The test waits until the current UIS is a print list and its RecyclerView shows a row
		// for each of the two photos.
		RecyclerView list = ProductFlow.untilFound(ui, "print list", () -> {
			RecyclerView r = AppStart.findView(ui, RecyclerView.class);
			return ui.getCurrentUIS() instanceof AbsUIS_PrintList && r != null && r.getChildCount() == 2 ? r : null;
		});
		CWProjectAbstractPrints project = (CWProjectAbstractPrints) ((AbsUIS_PrintList<?, ?>) ui.getCurrentUIS()).getProject();
		Print first = project.getPrints().get(0);
		// The order of the prints is not assumed. If the first print's resource width is over
		// 1000, as 3000 is, the first is the big print; otherwise the second one is.
		Print big = RunningApp.offMain(() -> UtilPrintProduction.getPrintResourceSize(AndroidGraphics.getInstance(), SM.getDSP(), first).getX()) > 1000 ? first : project.getPrints().get(1);
		// Clicking the big print's row, at its adapter position, opens the print editor on that
		// print.
		list.findViewHolderForAdapterPosition(project.getPrints().indexOf(big)).itemView.performClick();

		assertNull("no warning on the big photo", AppStart.findView(page(ui, big), ViewInfoButton.class));
		ProductFlow.tapId(ui, R.id.settings_format);
		// the formats' short sides in cm
		ProductFlow.until(ui, "format sizes", () -> AppStart.findText(ui.getActivity().getWindow().getDecorView(), "10 cm") != null && AppStart.findText(ui.getActivity().getWindow().getDecorView(), "13 cm") != null);
		ProductFlow.tap(ui, "Print 13x18");
		// the chosen format drawn apart from the others; the open sheet leaves the size line above it whole
		View sheet = AppStart.findView(ui, ViewBottomSheetFormat.class), size = ui.getActivity().findViewById(R.id.editor_format_value);
		// The test waits until the row holding the 13x18 label is selected.
		ProductFlow.until(ui, "13x18 chosen", () -> ((View) AppStart.findText(sheet, "Print 13x18").getParent()).isSelected());
		View chosen = (View) AppStart.findText(sheet, "Print 13x18").getParent();
		// The other row is the chosen row's sibling: index 1 if the chosen row is at index 0,
		// otherwise index 0.
		View other = ((ViewGroup) chosen.getParent()).getChildAt(((ViewGroup) chosen.getParent()).indexOfChild(chosen) == 0 ? 1 : 0);
		assertFalse(other.isSelected());
		// getCurrent returns the drawable for each row's present state, so this proves that being
		// selected changes how the row is drawn.
		assertNotEquals(chosen.getBackground().getCurrent(), other.getBackground().getCurrent());
		ProductFlow.until(ui, "format sheet open", () -> state((ViewBottomSheet) sheet) == BottomSheetBehavior.STATE_EXPANDED);
		// The size line must end at or above the top of the sheet and must still have some height.
		assertTrue("size line above the sheet", size.getBottom() <= sheet.getTop() && size.getHeight() > 0);
		ProductFlow.tapId(ui, R.id.settings_aspect_ratio);
		ProductFlow.tapId(ui, R.id.button_classic);
		ViewImageEditor page = page(ui, big);
		// The page must be as wide as the window; otherwise it is taken to be off-centre.
		assertEquals("page off-centre", ui.getActivity().getWindow().getDecorView().getWidth(), page.getWidth());
		// The drag moves from x 150 to x 50 at a fixed y, a 100 px pull to the left. A value of 0
		// at index 2 of the print's matrix would mean the crop did not move.
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 150, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 150, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, 150, 0));
		assertNotEquals("cropped", 0f, big.matrix().get()[2], 0f);
		ProductFlow.tapId(ui, R.id.settings_quantity);
		// The plus button raises the quantity from 1 to 2.
		ProductFlow.tapId(ui, R.id.plus_button);
		// one sheet at a time is open, its background reaching the screen's foot
		List<ViewBottomSheet> sheets = new ArrayList<>();
		// collect adds the sheets in the order it meets them in the view tree. After the quantity
		// tap, the third sheet must be the only one expanded and all the others must be collapsed.
		collect(ui.getActivity().getWindow().getDecorView(), ViewBottomSheet.class, sheets);
		ProductFlow.until(ui, "one sheet open", () -> sheets.stream().allMatch(x -> x == sheets.get(2) ? state(x) == BottomSheetBehavior.STATE_EXPANDED : state(x) == BottomSheetBehavior.STATE_COLLAPSED));
		// The open sheet's first child is as tall as the sheet, so its background reaches the foot
		// of the screen.
		assertEquals(sheets.get(2).getHeight(), sheets.get(2).getChildAt(0).getHeight());
		assertEquals(2, (int) big.quantity().get());
		// Choosing 13x18 changes the print's article to 3002.
		assertEquals("3002", big.articleId().get());
		int at = project.getPrints().indexOf(big);
		// The test moves towards the other print, at index 1 - at. For example, when the big print
		// is at 0 it taps next and reaches the tiny print at 1.
		ProductFlow.tapId(ui, at == 1 ? R.id.photo_navigation_prev : R.id.photo_navigation_next);
		assertNotNull("warning on the tiny photo", AppStart.findView(page(ui, project.getPrints().get(1 - at)), ViewInfoButton.class));

		// Back leaves the editor and returns to the print list.
		ui.getActivity().getOnBackPressedDispatcher().onBackPressed();
		// Order anyway goes past the low-resolution warning raised for the tiny print.
		ProductFlow.tap(ui, "Order", "Order anyway");
		ProductFlow.until(ui, "cart", () -> ui.getCurrentUIS() instanceof UIS_Shoppingcart);
		List<Order> orders = RunningApp.offMain(() -> AbsApplicationCewe.getMCart(RuntimeEnvironment.getApplication()).getCartmanager().getCart().getOrders());
		assertEquals(1, orders.size());
		// The test loads the ordered project and adds up its quantities, counting a print with no
		// quantity as 1. That gives 2 for the big print plus 1 for the tiny one, 3 in all.
		int prints = RunningApp.offMain(() -> {
			CWProjectAbstractPrints ordered = (CWProjectAbstractPrints) AbsApplicationCewe.getWorkspace(RuntimeEnvironment.getApplication()).load(orders.get(0).getContentId()).get();
			return ordered.getPrints().stream().mapToInt(p -> p.quantity().isPresent() ? p.quantity().get() : 1).sum();
		});
		assertEquals(3, prints);
	}

	private static Print print(ViewImageEditor page) {
		return ((AbsPrintDrawable) page.getBackground()).getPrint();
	}

	/** The editor's page of the print once it is drawn (the test draws the frames the screen would) and checked. */
	private static ViewImageEditor page(UIController ui, Print print) throws Exception {
		// On each try the whole window is drawn into an ARGB_8888 bitmap, which lets the print
		// drawables render. The page chosen is the one whose background holds this very Print
		// instance and is rendered; null keeps the wait going.
		ViewImageEditor page = ProductFlow.untilFound(ui, "print editor", () -> {
			View decor = ui.getActivity().getWindow().getDecorView();
			decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
			List<ViewImageEditor> pages = new ArrayList<>();
			collect(decor, ViewImageEditor.class, pages);
			return pages.stream().filter(p -> print(p) == print && ((AbsPrintDrawable) p.getBackground()).isRendered()).findFirst().orElse(null);
		});
		// The main looper is idled so that work posted while drawing runs before the page is
		// returned.
		shadowOf(Looper.getMainLooper()).idle();
		return page;
	}

	/**
	 * The walk is depth-first and adds each view before its children; a view that is not a
	 * ViewGroup ends the loop at once.
	 */
	private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
		if (type.isInstance(v)) found.add(type.cast(v));
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, found);
	}

	private static int state(ViewBottomSheet sheet) {
		return BottomSheetBehavior.from(sheet).getState();
	}
}
