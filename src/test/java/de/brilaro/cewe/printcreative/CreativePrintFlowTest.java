package de.brilaro.cewe.printcreative;

import static org.junit.Assert.assertEquals;

import android.content.Context;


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
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPrintCreative;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.shoppingcart.Order;

public class CreativePrintFlowTest extends AppStart {

	/**
	 * The start screen's photos page, its creative prints tile opens the creative print editor
	 * straight away; with a photo picked in its photo bar, its cart button puts the print into the
	 * cart.
	 */
	@Test
	public void photosPageMakesACreativePrintIntoTheCart() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		UIController ui = ProductFlow.up();
		UIS_EditorPrintCreative editor = inCart(ui);
		List<Order> orders = RunningApp.offMain(() -> AbsApplicationCewe.getMCart(app).getCartmanager().getCart().getOrders());
		assertEquals(1, orders.size());
		assertEquals(editor.getProject().getId(), orders.get(0).getContentId());
	}

	/** From the start screen a creative print with a photo, through its editor's cart button into the cart. */
	public static UIS_EditorPrintCreative inCart(UIController ui) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ProductFlow.tap(ui, app.getString(de.brilaro.cewe.cewefotowelt.R.string.startscreen_product_photo), app.getString(de.brilaro.cewe.cewefotowelt.R.string.pl_product_creative_photos));
		ProductFlow.until(ui, "creative print editor", () -> ui.getCurrentUIS() instanceof UIS_EditorPrintCreative);
		UIS_EditorPrintCreative editor = (UIS_EditorPrintCreative) ui.getCurrentUIS();
		ProductFlow.pickPhotos(ui, new File("target/creative-photos"), 1);
		ProjectDocumentCreativePrint print = (ProjectDocumentCreativePrint) editor.getProject().getModel().get();
		ProductFlow.until(ui, "the photo on the print", () -> print.getGroups().stream().flatMap(g -> g.getSortedAreas().stream())
				.anyMatch(a -> a.hasAbstraction(AreaImage.class) && a.getAbstraction(AreaImage.class).getImage() != null));
		ProductFlow.toCart(ui);
		return editor;
	}
}
