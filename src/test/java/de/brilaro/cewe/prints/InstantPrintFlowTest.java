package de.brilaro.cewe.prints;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.DfmOrderManager;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.UIS_DfmStickyCode;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ApplicationCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.ProductFlow;
import de.brilaro.cewe.cewefotowelt.ui.UIController;

/** J8: instant prints from the start screen through the nearest store and a gallery photo to the pickup code, shown again on the next start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationCeweFotowelt.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class InstantPrintFlowTest {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@BeforeClass
	public static void startServers() throws Exception {
		AppStart.startServers();
	}

	@AfterClass
	public static void stopServers() {
		AppStart.stopServers();
	}

	@Test
	public void thePickupCodeShowsAgainAfterARestart() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(53.14);
		here.setLongitude(8.21);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(here);

		UIController ui = ProductFlow.up();
		ProductFlow.tap(ui, "Instant prints", "Photos instant btn search", "Photo shop Altstadt", "Cart btn choose store");
		ProductFlow.pickPhotos(ui, mTmp.newFolder("DCIM", "Camera"), 1);
		ProductFlow.tapId(ui, R.id.next_button);
		ProductFlow.tap(ui, "Button next", "Order");
		assertTrue("no pickup code: " + ui.getCurrentUIS(), AppStart.runUntil(() -> ui.getCurrentUIS() instanceof UIS_DfmStickyCode));
		String code = DfmOrderManager.getLastStickyOrder(app).getAccessCode();

		UIController restarted = AppStart.launch();
		assertTrue("no pickup code after the restart: " + restarted.getCurrentUIS(), AppStart.runUntil(() -> restarted.getCurrentUIS() instanceof UIS_DfmStickyCode));
		assertTrue("no code " + code, AppStart.runUntil(() -> AppStart.findText(restarted.getActivity().getWindow().getDecorView(), code) != null));
	}
}
