package de.brilaro.cewe.applib.core.ui.task.locfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ProductFlow;
import de.brilaro.cewe.cewefotowelt.ui.UIController;

public class StoreFinderListTest extends AppStart {

	/**
	 * Without a map, the instant prints' store finder of an en-US device in Berlin lists the
	 * shop's stores nearest first; a place typed in is looked up in the shop's country, and one
	 * button takes the store tapped. With the location switched off, a place typed in still finds
	 * its stores.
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

		// with the device's location switched off, the finder opens anyway and a place typed in
		// lists the stores around it
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// back from the photo selection the store took the user to
		ui.getActivity().onBackPressed();
		ProductFlow.tap(ui, "Find a store", ui.getActivity().getString(R.string.dlg_loc_btn_gotomap));
		ViewLocationFinderSimpleList offline = ProductFlow.untilFound(ui, "store finder without location", () -> ShadowDialog.getLatestDialog() == null
				|| !ShadowDialog.getLatestDialog().isShowing() ? null
				: AppStart.findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ViewLocationFinderSimpleList.class));
		ListView offlineList = AppStart.findView(offline, ListView.class);
		EditText offlineSearch = AppStart.findView(offline, EditText.class);
		offlineSearch.setText("Oldenburg");
		offlineSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue("Oldenburg not found without location", AppStart.runUntil(() -> offlineList.getCount() > 0 && "Photo shop Altstadt".equals(first(offlineList))));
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
