package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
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
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.ui.views.filepicker.ViewNewFileSelection;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.DfmOrderManager;
import de.brilaro.cewe.applib.print.ui.task.store_picker.LocationFinderDialog;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos.UtilPhoto;
import de.brilaro.cewe.project.DTPhotoPaperType;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.shoppingcart.Order;
import std.datasource.abstractions.dao.Id;

@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationCeweFotowelt.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class PrintsFlowTest {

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

	/** Glossy photo prints of two gallery photos, one of them twice, go into the cart as three prints. */
	@Test
	public void photoPrintsGoToTheCart() throws Exception {
		UIController ui = ProductFlow.up();
		List<Id> photos = ProductFlow.photos(mTmp.newFolder("DCIM", "Camera"), 2);
		// as the start screen's glossy photo prints tile
		Forked.fork(() -> UtilPhoto.goToEditor(ui.getContext(), ArticleCategory.Photoprint, null, DTPhotoPaperType.PhotoPaperType.GLOSSY));
		ProductFlow.until(ui, "photo selection", () -> AppStart.findView(ui, ViewNewFileSelection.class)).getFileSelection().select(photos);
		ProductFlow.next(ui, "UIS_Photoselection");
		ProductFlow.tap(ui, "Button next");
		ProductFlow.tap(ui, "+");
		ProductFlow.tap(ui, "Order");
		ProductFlow.screen(ui, "UIS_Shoppingcart");

		List<Order> orders = RunningApp.offMain(() -> AbsApplicationCewe.getMCart(RuntimeEnvironment.getApplication()).getCartmanager().getCart().getOrders());
		assertEquals(1, orders.size());
		int prints = RunningApp.offMain(() -> {
			CWProjectAbstractPrints project = (CWProjectAbstractPrints) AbsApplicationCewe.getWorkspace(RuntimeEnvironment.getApplication()).load(orders.get(0).getContentId()).get();
			return project.getPrints().stream().mapToInt(p -> p.quantity().isPresent() ? p.quantity().get() : 1).sum();
		});
		assertEquals(3, prints);
	}

	/**
	 * Instant prints: the nearest store, a gallery photo, the order transferred online; its pickup
	 * code shows, and shows again when the app starts anew.
	 */
	@Test
	public void instantPrintsPickupCodeShowsAgainAfterARestart() throws Exception {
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
		List<Id> photos = ProductFlow.photos(mTmp.newFolder("DCIM", "Camera"), 1);
		// the store finder as the start screen's instant prints page shows it
		new LocationFinderDialog(ui.getContext(), store -> UtilPhoto.goToInstantPrintPhotoselection(ui.getContext(), store), () -> {
		});
		ProductFlow.tap(ui, "Photo shop Altstadt");
		ProductFlow.tap(ui, "Cart btn choose store");
		ProductFlow.until(ui, "photo selection", () -> AppStart.findView(ui, ViewNewFileSelection.class)).getFileSelection().select(photos);
		ProductFlow.next(ui, "UIS_Photoselection");
		ProductFlow.tap(ui, "Button next");
		ProductFlow.tap(ui, "Order");
		ProductFlow.screen(ui, "UIS_DfmStickyCode");
		String code = DfmOrderManager.getLastStickyOrder(app).getAccessCode();

		UIController restarted = AppStart.launch();
		ProductFlow.screen(restarted, "UIS_DfmStickyCode");
		ProductFlow.tap(restarted, code);
	}
}
