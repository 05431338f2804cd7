package de.brilaro.cewe.applib.core.ui.task.locfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ProductFlow;
import de.brilaro.cewe.cewefotowelt.ui.UIController;

public class StoreFinderListTest extends AppStart {

	/**
	 * J23: without a map, the instant prints' store finder of an en-US device in Berlin lists the
	 * shop's stores nearest first; a place typed in is looked up in the shop's country, and one
	 * button takes the store tapped.
	 */
	@Test
	public void aPlaceTypedInIsLookedUpInTheShopsCountry() throws Exception {
		AppStart.deviceAt(52.52, 13.40);
		UIController ui = ProductFlow.up();
		ProductFlow.tap(ui, "Instant prints", "Find a store");
		ViewLocationFinderSimpleList finder = ProductFlow.untilFound(ui, "store finder", () -> ShadowDialog.getLatestDialog() == null ? null
				: AppStart.findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ViewLocationFinderSimpleList.class));
		ListView list = AppStart.findView(finder, ListView.class);
		// the close icon's word beside it
		assertTrue(AppStart.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Close").isShown());
		assertTrue(AppStart.runUntil(() -> list.getCount() == 2 && "Photo shop Mitte".equals(first(list))));

		EditText search = AppStart.findView(finder, EditText.class);
		search.setText("Oldenburg");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue("Oldenburg not found", AppStart.runUntil(() -> "Photo shop Altstadt".equals(first(list))));
		assertEquals(1, count(finder, "Choose this store"));
		// the store's panel shows once a store is picked
		AbsExtraBottomView panel = AppStart.findView(finder, AbsExtraBottomView.class);
		assertFalse(panel.isShown());
		ProductFlow.tap(ui, "Photo shop Altstadt");
		assertTrue(panel.isShown());
		ProductFlow.tap(ui, "Choose this store");
		assertTrue(AppStart.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
	}

	private static String first(ListView list) {
		return ((AdapterLocationSearch) list.getAdapter()).getItem(0).getStoreLocation().getName().getValue();
	}

	private static int count(View v, String text) {
		int n = v instanceof TextView && text.contentEquals(((TextView) v).getText()) ? 1 : 0;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) n += count(((ViewGroup) v).getChildAt(i), text);
		return n;
	}
}
