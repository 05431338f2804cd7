package de.brilaro.cewe.card;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.function.Supplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import de.brilaro.cewe.applib.card.ui.task.editor.UIS_EditorCard;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ApplicationCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;

@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationCeweFotowelt.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class GreetingCardFlowTest {

	@BeforeClass
	public static void startServers() throws Exception { AppStart.startServers(); }

	@AfterClass
	public static void stopServers() { AppStart.stopServers(); }

	/**
	 * J10: the start screen's cards tile, the square card format, the blank card (no design) opens
	 * the card editor with a card of that format, its tool bar offering the order.
	 */
	@Test
	public void cardsTileOpensTheEditorOfABlankCard() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		RunningApp.setUp(AppStart.sXtci, AppStart.sPortal);
		UIController ui = AppStart.launch();
		tap(ui, app.getString(de.brilaro.cewe.cewefotowelt.R.string.startscreen_tile_cards));
		tap(ui, app.getString(de.brilaro.cewe.cewefotowelt.R.string.startscreen_card_square));
		tap(ui, app.getString(de.brilaro.cewe.cewefotowelt.R.string.st_tile_design_blank_start));

		UIS_EditorCard<?> editor = until(ui, "card editor", () -> ui.getCurrentUIS() instanceof UIS_EditorCard ? (UIS_EditorCard<?>) ui.getCurrentUIS() : null);
		assertEquals("5001", editor.getCardEditor().getDocument().getArticleId());
		// the editor's tool bar offers the order (the cart)
		Toolbar toolbar = AppStart.findView(ui, Toolbar.class);
		until(ui, "cart action", () -> toolbar.getMenu().findItem(R.id.action_cart));
	}

	/** Runs the app until the text shows (on the start screen's pages), then taps it. */
	private static void tap(UIController ui, String text) throws Exception {
		until(ui, text, () -> ui.getCurrentUIS() instanceof UIS_MainStart ? AppStart.findText(ui.getActivity().getWindow().getDecorView(), text) : null);
		AppStart.click(ui.getActivity().getWindow().getDecorView(), text);
	}

	private static <T> T until(UIController ui, String step, Supplier<T> found) throws Exception {
		if (AppStart.runUntil(() -> found.get() != null)) return found.get();
		AppStart.writeScreenshot(ui, new File("target/" + step + ".png"));
		throw new AssertionError("no " + step + " on " + ui.getCurrentUIS());
	}
}
