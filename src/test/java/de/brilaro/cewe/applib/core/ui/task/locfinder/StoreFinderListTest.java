package de.brilaro.cewe.applib.core.ui.task.locfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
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
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location berlin = new Location(LocationManager.GPS_PROVIDER);
		berlin.setLatitude(52.52);
		berlin.setLongitude(13.40);
		berlin.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(berlin);

		UIController ui = ProductFlow.up();
		ProductFlow.tap(ui, "Instant prints", "Photos instant btn search");
		ViewLocationFinderSimpleList finder = ProductFlow.untilFound(ui, "store finder", () -> ShadowDialog.getLatestDialog() == null ? null
				: AppStart.findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ViewLocationFinderSimpleList.class));
		ListView list = AppStart.findView(finder, ListView.class);
		assertTrue(AppStart.runUntil(() -> list.getCount() == 2 && "Photo shop Mitte".equals(first(list))));

		EditText search = AppStart.findView(finder, EditText.class);
		search.setText("Oldenburg");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue("Oldenburg not found", AppStart.runUntil(() -> "Photo shop Altstadt".equals(first(list))));
		assertEquals(1, count(finder, "Locfinder select shop"));
		ProductFlow.tap(ui, "Photo shop Altstadt", "Locfinder select shop");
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
