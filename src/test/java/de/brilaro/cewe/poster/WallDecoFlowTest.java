/*
 * A Robolectric test of the app's wall art flow. It taps from the start screen's wall art page to
 * the acrylic glass tile, clicks through the aspect, size and wall holder views, and moves on with
 * the toolbar's next action. It then waits for the wall decoration editor and checks the article
 * and wall holder in its document. Last, it picks one photo, waits until an area shows it, uses
 * the cart button, and checks that the cart holds one order for the editor's project. The test
 * takes no step until ProductFlow has found the view or condition that step needs.
 */
package de.brilaro.cewe.poster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ProductFlow;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorWallDeco;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.views.ViewChooseAspect;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.views.ViewChooseSize;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.views.ViewChooseWallholder;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.shoppingcart.Order;

public class WallDecoFlowTest extends AppStart {

	/**
	 * The wall art page's acrylic glass tile, its aspect, size and wall holder pages; next opens
	 * the wall decoration editor with the article and the wall holder chosen; with a photo picked in
	 * its photo bar, its cart button puts the decoration into the cart.
	 */
	@Test
	public void acrylicGlassTileMakesAWallDecorationWithItsHolderIntoTheCart() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		UIController ui = ProductFlow.up();
		ProductFlow.tap(ui, app.getString(de.brilaro.cewe.cewefotowelt.R.string.startscreen_product_wallart), app.getString(de.brilaro.cewe.cewefotowelt.R.string.st_tile_title_photoscreens_acryl));
		ViewChooseAspect aspects = ProductFlow.untilFound(ui, "aspects", () -> AppStart.findView(ui, ViewChooseAspect.class));
		aspects.getChildAt(0).performClick();
		aspects.getChildAt(0).performClick();
		TextView size = (TextView) ProductFlow.untilFound(ui, "sizes", () -> AppStart.findView(ui, ViewChooseSize.class)).getChildAt(0);
		// its price formatted, no markup
		assertFalse(size.getText().toString().contains("<"));
		size.performClick();
		Toolbar toolbar = AppStart.findView(ui, Toolbar.class);
		// The next item may not be in the menu yet, so the test waits for it before it performs
		// the action.
		ProductFlow.untilFound(ui, "next", () -> toolbar.getMenu().findItem(R.id.action_next));
		toolbar.getMenu().performIdentifierAction(R.id.action_next, 0);
		// none, then the article's wall holder
		ProductFlow.untilFound(ui, "wall holders", () -> AppStart.findView(ui, ViewChooseWallholder.class)).getChildAt(1).performClick();
		// The wall holder page needs its own next action, so the test waits for the menu item
		// again.
		ProductFlow.untilFound(ui, "next", () -> toolbar.getMenu().findItem(R.id.action_next));
		toolbar.getMenu().performIdentifierAction(R.id.action_next, 0);
		// The lambda returns null until the current UIS is the wall decoration editor, so
		// untilFound keeps waiting.
		UIS_EditorWallDeco editor = ProductFlow.untilFound(ui, "wall deco editor", () -> ui.getCurrentUIS() instanceof UIS_EditorWallDeco ? (UIS_EditorWallDeco) ui.getCurrentUIS() : null);
		ProjectDocumentWallDeco deco = (ProjectDocumentWallDeco) editor.getProject().getModel().get();
		assertEquals("4301", deco.getArticleId());
		// 9001 is the holder picked as the second child; the first child is the choice of no
		// holder.
		assertEquals(Integer.valueOf(9001), deco.getWallHolder());
		ProductFlow.pickPhotos(ui, new File("target/walldeco-photos"), 1);
		// Picking a photo does not place it at once, so the test waits until any area of any group
		// holds an image.
		ProductFlow.until(ui, "the photo on the decoration", () -> deco.getGroups().stream().flatMap(g -> g.getSortedAreas().stream())
				.anyMatch(a -> a.hasAbstraction(AreaImage.class) && a.getAbstraction(AreaImage.class).getImage() != null));
		ProductFlow.toCart(ui);
		// The cart is read through RunningApp.offMain rather than on the main thread.
		List<Order> orders = RunningApp.offMain(() -> AbsApplicationCewe.getMCart(app).getCartmanager().getCart().getOrders());
		assertEquals(1, orders.size());
		// The order's content id links it to the project that the editor created.
		assertEquals(editor.getProject().getId(), orders.get(0).getContentId());
	}
}
