package de.brilaro.cewe.poster;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.List;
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

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ApplicationCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPoster;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.SelectionStateWallArt;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.views.ViewChooseAspect;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.views.ViewChooseSize;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.resources.ArticleCategory;

@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationCeweFotowelt.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class PosterFlowTest {

	@BeforeClass
	public static void startServers() throws Exception { AppStart.startServers(); }

	@AfterClass
	public static void stopServers() { AppStart.stopServers(); }

	/**
	 * J9: the start screen's wall art tile, the poster, its first paper, aspect and size; the tool
	 * bar's next opens the poster editor with the article of that size, its tool bar offering the order.
	 */
	@Test
	public void wallArtTileOpensThePosterEditorOfTheChosenSize() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		RunningApp.setUp(AppStart.sXtci, AppStart.sPortal);
		UIController ui = AppStart.launch();
		for (int text : new int[]{de.brilaro.cewe.cewefotowelt.R.string.startscreen_product_wallart, de.brilaro.cewe.cewefotowelt.R.string.st_tile_title_poster}) {
			until(ui, app.getString(text), () -> ui.getCurrentUIS() instanceof UIS_MainStart ? AppStart.findText(ui.getActivity().getWindow().getDecorView(), app.getString(text)) : null);
			AppStart.click(ui.getActivity().getWindow().getDecorView(), app.getString(text));
		}
		until(ui, "paper tile", () -> paperTile(ui.getActivity().getWindow().getDecorView())).performClick();
		ViewChooseAspect aspects = until(ui, "aspects", () -> AppStart.findView(ui, ViewChooseAspect.class));
		aspects.getChildAt(0).performClick();
		aspects.getChildAt(0).performClick();
		ViewChooseSize sizes = until(ui, "sizes", () -> AppStart.findView(ui, ViewChooseSize.class));
		sizes.getChildAt(0).performClick();
		menuAction(ui, R.id.action_next);

		UIS_EditorPoster editor = until(ui, "poster editor", () -> ui.getCurrentUIS() instanceof UIS_EditorPoster ? (UIS_EditorPoster) ui.getCurrentUIS() : null);
		// the article of the chosen size, and the tool bar offers the order (the cart)
		int article = Integer.parseInt(((ProjectDocumentPoster) editor.getProject().getModel().get()).getArticleId());
		assertTrue(RunningApp.offMain(() -> AbsApplicationCewe.getCeweResources(app).getArticleProvider().getArticleCategories(article))
				.containsAll(List.of(ArticleCategory.Poster, sizes.getChoices()[0].size)));
		Toolbar toolbar = AppStart.findView(ui, Toolbar.class);
		until(ui, "cart action", () -> toolbar.getMenu().findItem(R.id.action_cart));
	}

	private static void menuAction(UIController ui, int id) throws Exception {
		Toolbar toolbar = AppStart.findView(ui, Toolbar.class);
		until(ui, "tool bar item " + id, () -> toolbar.getMenu().findItem(id));
		toolbar.getMenu().performIdentifierAction(id, 0);
	}

	private static View paperTile(View v) {
		if (v instanceof AbsViewSelStateTile && ((AbsViewSelStateTile<?>) v).getState() instanceof SelectionStateWallArt
				&& ((SelectionStateWallArt) ((AbsViewSelStateTile<?>) v).getState()).getPaper() != null) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = paperTile(((ViewGroup) v).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	private static <T> T until(UIController ui, String step, Supplier<T> found) throws Exception {
		if (AppStart.runUntil(() -> found.get() != null)) return found.get();
		AppStart.writeScreenshot(ui, new File("target/" + step + ".png"));
		throw new AssertionError("no " + step + " on " + ui.getCurrentUIS());
	}
}
