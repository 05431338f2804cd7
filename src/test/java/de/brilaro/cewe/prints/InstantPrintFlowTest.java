package de.brilaro.cewe.prints;

import static org.junit.Assert.assertEquals;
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

import java.util.List;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.UIS_CheckoutExpress;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.DfmOrderManager;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.UIS_DfmChooseTransfer;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.model.DfmOrder;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ApplicationCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.ProductFlow;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.xtci.model.OrderPosition;

/** J8: instant prints from the start screen through the nearest store and a gallery photo to the checkout of its photos sent over the internet. */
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

	/** The order of the instant print project is kept for the store picked and goes to the order service as its article. */
	@Test
	public void anInstantPrintOrderIsKeptForTheStorePicked() throws Exception {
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
		ProductFlow.tap(ui, "Instant prints", "Photos instant btn search", "Photo shop Altstadt", "Locfinder select shop");
		ProductFlow.pickPhotos(ui, mTmp.newFolder("DCIM", "Camera"), 1);
		ProductFlow.tapId(ui, R.id.next_button);
		ProductFlow.tap(ui, "Button next", "Order", "Ignore message");
		ProductFlow.until(ui, "transfer choice", () -> ui.getCurrentUIS() instanceof UIS_DfmChooseTransfer);
		ProductFlow.tap(ui, "Send the photos now");
		ProductFlow.until(ui, "checkout", () -> ui.getCurrentUIS() instanceof UIS_CheckoutExpress);

		DfmOrder order = DfmOrderManager.getLastUpdated(app);
		assertEquals("Marktplatz 5, 26122 Oldenburg", order.getStoreAddress());
		assertTrue("sent online", order.isTransferOnline());
		List<OrderPosition> positions = RunningApp.offMain(() -> {
			CWProjectAbstractPrints project = (CWProjectAbstractPrints) AbsApplicationCewe.getWorkspace(app).load(order.getProjectId()).get();
			return project.createXTCIConverter().convert(project, 1);
		});
		assertEquals(3201, positions.get(0).getArtId());
	}
}
