package de.brilaro.cewe.cases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import de.brilaro.applib_mobilecase.WCIFactory;
import de.brilaro.applib_mobilecase.mobilecase_overview.UIS_MobileCaseOverview;
import de.brilaro.applib_mobilecase.model.state.CaseStateCategory;
import de.brilaro.applib_mobilecase.model.state.CaseStateProjectCreateArgs;
import de.brilaro.applib_mobilecase.photo_selection.UIS_MobileCasePhotoselection;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ProductFlow;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.mobilecases.AdapterCaseCategories;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;

/** J11: a case from the start screen (the catalogue's first device, category and variant) with a gallery photo, to its overview and the cart. */
public class MobileCaseFlowTest extends AppStart {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@Test
	public void aCaseOfAGalleryPhotoGoesFromItsOverviewToTheCart() throws Exception {
		UIController ui = ProductFlow.up();
		ProductFlow.tap(ui, ui.getContext().getString(de.brilaro.cewe.cewefotowelt.R.string.startscreen_tile_mobilecases));
		tapTile(ui, AdapterCaseCategories.class);
		// the first variant, as its tile (AdapterCaseVariants) opens the photo selection: the variant list lays out no tiles here
		CaseStateCategory category = RunningApp.offMain(() -> CaseStateCategory.getDeviceCategories(ui.getContext(), WCIFactory.createWCI(ui.getContext()).getDeviceNames(null)[0]).get(0));
		CaseStateCategory.Variant variant = category.getVariants().get(0);
		Bundle args = new Bundle();
		args.putParcelable("casestate", new CaseStateProjectCreateArgs(category.getDeviceMarketingName(), category.getArticleId(), variant.getProductCode(),
				variant.getTypeName(), variant.getVersion(), category.getModel(), category.getSupplier(), java.util.Collections.emptyList()));
		ui.setGoingForward(() -> new UIS_MobileCasePhotoselection(ui, args));
		ProductFlow.pickPhotos(ui, mTmp.newFolder("DCIM", "Camera"), 1);
		ProductFlow.tapId(ui, R.id.next_button);
		ProductFlow.until(ui, "overview", () -> ui.getCurrentUIS() instanceof UIS_MobileCaseOverview);
		// the overview's next button is its cart icon
		ProductFlow.tapId(ui, R.id.next_button_icon);
		ProductFlow.until(ui, "cart", () -> ui.getCurrentUIS() instanceof UIS_Shoppingcart);
		assertEquals(AbsApplicationCewe.getInstance(RuntimeEnvironment.getApplication()).getWorkingProject(null).getId(),
				RunningApp.offMain(() -> AbsApplicationCewe.getMCart(RuntimeEnvironment.getApplication()).getCartmanager().getCart().getOrders().get(0).getContentId()));
	}

	/** Taps the first tile of the list the adapter fills, once it shows. */
	private static void tapTile(UIController ui, Class<?> adapter) throws Exception {
		View[] tile = new View[1];
		assertTrue("no tile of " + adapter.getSimpleName(), AppStart.runUntil(() -> (tile[0] = tile(ui.getActivity().getWindow().getDecorView(), adapter)) != null));
		tile[0].performClick();
	}

	private static View tile(View v, Class<?> adapter) {
		if (v instanceof ViewTileArticle && v.isShown() && v.hasOnClickListeners() && v.getParent() instanceof RecyclerView && adapter.isInstance(((RecyclerView) v.getParent()).getAdapter())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = tile(((ViewGroup) v).getChildAt(i), adapter);
			if (found != null) return found;
		}
		return null;
	}
}
