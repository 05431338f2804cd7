package de.brilaro.cewe.applib.core.ui.task.locfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.model.StoreLocation;

public class StoreFinderListTest extends AppStart {

	/** Without a map the shop's stores are listed nearest first around the device; the one tapped is taken. */
	@Test
	public void theStoresAroundTheDeviceAreListedAndOneIsTaken() throws Exception {
		RunningApp.setUp(AppStart.sXtci);
		RunningApp.offMain(() -> {
			// brings the modules up to the XTCI one, as the start screen does
			AbsApplicationCewe.getMXtciService(RuntimeEnvironment.getApplication());
			return AbsApplicationCewe.getXtciService(RuntimeEnvironment.getApplication());
		});
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location oldenburg = new Location(LocationManager.GPS_PROVIDER);
		oldenburg.setLatitude(53.14);
		oldenburg.setLongitude(8.21);
		oldenburg.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(oldenburg);

		LocationFinder finder = new BuilderLocationFinderSimpleList(a).setTextResForSelection(R.string.cart_btn_choose_store).create();
		List<StoreLocation> chosen = new ArrayList<>();
		finder.setOnStoreChosenCallback(store -> chosen.add(store.get()));
		a.setContentView(finder.getView());
		finder.search(LocationQuery.queryStores(new CWCXTCIService(AbsApplicationCewe.getConfiguration(a))));

		ListView list = (ListView) ((ViewLocationFinderSimpleList) ((android.view.ViewGroup) finder.getView()).getChildAt(0)).getChildAt(1);
		assertTrue(AppStart.runUntil(() -> list.getAdapter().getCount() == 2));
		assertEquals("Photo shop Altstadt", ((AdapterLocationSearch) list.getAdapter()).getItem(0).getStoreLocation().getName().getValue());

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		((ViewLocationFinderSimpleList) ((android.view.ViewGroup) finder.getView()).getChildAt(0)).getChildAt(2).performClick();
		assertEquals("STORE-2", chosen.get(0).getId().getValue());
	}
}
