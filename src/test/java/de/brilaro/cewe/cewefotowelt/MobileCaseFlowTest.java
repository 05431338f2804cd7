package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;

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

import android.os.Bundle;

import de.brilaro.applib_mobilecase.WCIFactory;
import de.brilaro.applib_mobilecase.model.state.CaseStateCategory;
import de.brilaro.applib_mobilecase.model.state.CaseStateProjectCreateArgs;
import de.brilaro.applib_mobilecase.photo_selection.UIS_MobileCasePhotoselection;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.ui.views.filepicker.ViewNewFileSelection;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.shoppingcart.Order;
import std.datasource.abstractions.dao.Id;
import wci.WCIServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationCeweFotowelt.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class MobileCaseFlowTest {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	private static WCIServer sWci;

	@BeforeClass
	public static void startServers() throws Exception {
		AppStart.startServers();
		sWci = WCIServer.start();
		System.setProperty(WCIFactory.WCI_URL_PROPERTY, sWci.getUrl());
	}

	@AfterClass
	public static void stopServers() {
		AppStart.stopServers();
		System.clearProperty(WCIFactory.WCI_URL_PROPERTY);
		sWci.close();
	}

	/** A case of the device's catalogue: its category, a variant, a gallery photo; the overview orders it into the cart. */
	@Test
	public void aCaseOfAGalleryPhotoGoesToTheCart() throws Exception {
		UIController ui = ProductFlow.up();
		List<Id> photos = ProductFlow.photos(mTmp.newFolder("DCIM", "Camera"), 1);
		// the device's first case category and its first variant, tapped as the variant list does
		CaseStateCategory category = RunningApp.offMain(() -> CaseStateCategory.getDeviceCategories(ui.getContext(), WCIFactory.createWCI(ui.getContext()).getDeviceNames(null)[0]).get(0));
		CaseStateCategory.Variant variant = category.getVariants().get(0);
		Bundle args = new Bundle();
		args.putParcelable("casestate", new CaseStateProjectCreateArgs(category.getDeviceMarketingName(), category.getArticleId(), variant.getProductCode(),
				variant.getTypeName(), variant.getVersion(), category.getModel(), category.getSupplier(), java.util.Collections.emptyList()));
		ui.setGoingForward(() -> new UIS_MobileCasePhotoselection(ui, args));
		ProductFlow.until(ui, "photo selection", () -> AppStart.findView(ui, ViewNewFileSelection.class)).getFileSelection().select(photos);
		ProductFlow.next(ui, "UIS_MobileCasePhotoselection");
		ProductFlow.next(ui, "UIS_MobileCaseOverview");
		ProductFlow.screen(ui, "UIS_Shoppingcart");

		List<Order> orders = RunningApp.offMain(() -> AbsApplicationCewe.getMCart(RuntimeEnvironment.getApplication()).getCartmanager().getCart().getOrders());
		assertEquals(1, orders.size());
	}
}
