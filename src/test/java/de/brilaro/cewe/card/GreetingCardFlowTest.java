package de.brilaro.cewe.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.appcompat.widget.Toolbar;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.applib.card.ui.task.editor.UIS_EditorCard;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ProductFlow;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;

public class GreetingCardFlowTest extends AppStart {

	/**
	 * The start screen's cards tile, the square card format, the blank card (no design) opens
	 * the card editor with a card of that format; with a photo dropped on, its cart button puts the card
	 * into the cart.
	 */
	@Test
	public void cardsTileMakesABlankCardIntoTheCart() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		RunningApp.setUp(AppStart.sXtci, AppStart.sPortal);
		UIController ui = AppStart.launch();
		tap(ui, app.getString(de.brilaro.cewe.cewefotowelt.R.string.startscreen_tile_cards));
		tap(ui, app.getString(de.brilaro.cewe.cewefotowelt.R.string.startscreen_card_square));
		tap(ui, app.getString(de.brilaro.cewe.cewefotowelt.R.string.st_tile_design_blank_start));

		UIS_EditorCard<?> editor = ProductFlow.untilFound(ui, "card editor", () -> ui.getCurrentUIS() instanceof UIS_EditorCard ? (UIS_EditorCard<?>) ui.getCurrentUIS() : null);
		assertEquals("5001", editor.getCardEditor().getDocument().getArticleId());
		Toolbar toolbar = AppStart.findView(ui, Toolbar.class);
		ProductFlow.untilFound(ui, "cart action", () -> toolbar.getMenu().findItem(R.id.action_cart));
		// a photo from the photo bar dropped onto the card (an empty card cannot be ordered)
		AbsPrjEngineCtrl<?> ctrl = editor.getPrjEngineCtrl();
		RectF page = ctrl.getData().getGroup(ctrl.getCurrentPrjGrpId()).filterPlanes(t -> t.is(PlaneCategory.CUT)).get(0).getInset().asRectF();
		assertTrue("drop taken", ProductFlow.dropPhoto(ctrl, page, new File("target/card-photo.jpg")));
		ProductFlow.toCart(ui);
		ProductFlow.inCart(editor.getProject().getId());
	}

	/** Runs the app until the text shows (on the start screen's pages), then taps it. */
	static void tap(UIController ui, String text) throws Exception {
		ProductFlow.untilFound(ui, text, () -> ui.getCurrentUIS() instanceof UIS_MainStart ? AppStart.findText(ui.getActivity().getWindow().getDecorView(), text) : null);
		AppStart.click(ui.getActivity().getWindow().getDecorView(), text);
	}
}
