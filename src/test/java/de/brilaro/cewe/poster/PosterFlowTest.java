package de.brilaro.cewe.poster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.ui.task.PhotoselectionStepTest;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.views.filepicker.ViewNewFileSelection;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ProductFlow;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.EditorPhotobookTest;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.EditorTextBarTest;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPoster;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl.PrjEngineCtrlPoster;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.SelectionStateWallArt;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.views.ViewChooseAspect;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.views.ViewChooseSize;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.shoppingcart.Order;
import std.datasource.abstractions.dao.Id;

public class PosterFlowTest extends AppStart {

	/**
	 * The start screen's wall art tile, the poster, its first paper, aspect and size; the tool
	 * bar's next opens the poster editor (its own tool bar) with the chosen article; with a photo
	 * picked in its photo bar and a one-colour background dragged from its bar, its cart button puts the
	 * poster into the cart.
	 */
	@Test
	public void wallArtTileMakesAPosterIntoTheCart() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		UIController ui = ProductFlow.up();
		ProductFlow.tap(ui, app.getString(de.brilaro.cewe.cewefotowelt.R.string.startscreen_product_wallart), app.getString(de.brilaro.cewe.cewefotowelt.R.string.st_tile_title_poster));
		ProductFlow.untilFound(ui, "paper tile", () -> paperTile(ui.getActivity().getWindow().getDecorView())).performClick();
		ViewChooseAspect aspects = ProductFlow.untilFound(ui, "aspects", () -> AppStart.findView(ui, ViewChooseAspect.class));
		aspects.getChildAt(0).performClick();
		aspects.getChildAt(0).performClick();
		ViewChooseSize sizes = ProductFlow.untilFound(ui, "sizes", () -> AppStart.findView(ui, ViewChooseSize.class));
		sizes.getChildAt(0).performClick();
		Toolbar toolbar = AppStart.findView(ui, Toolbar.class);
		ProductFlow.untilFound(ui, "next", () -> toolbar.getMenu().findItem(R.id.action_next));
		toolbar.getMenu().performIdentifierAction(R.id.action_next, 0);
		UIS_EditorPoster editor = ProductFlow.untilFound(ui, "poster editor", () -> ui.getCurrentUIS() instanceof UIS_EditorPoster ? (UIS_EditorPoster) ui.getCurrentUIS() : null);
		ProductFlow.untilFound(ui, "cart action", () -> toolbar.getMenu().findItem(R.id.action_cart));
		// the editor's tool bar, not the size page's: a second next would make a second poster
		assertNull(toolbar.getMenu().findItem(R.id.action_next));
		ProjectDocumentPoster poster = (ProjectDocumentPoster) editor.getProject().getModel().get();
		PrjEngineCtrlPoster ctrl = editor.getPrjEngineCtrl();
		// the photo bar, open at the start, leaves the editor its title and its cart action on the tool bar
		ProductFlow.untilFound(ui, "photo bar", () -> {
			ViewNewFileSelection picker = AppStart.findView(ui, ViewNewFileSelection.class);
			return picker != null && picker.isShown() ? picker : null;
		});
		ProductFlow.until(ui, "the editor's title and cart action", () -> app.getString(R.string.nav_editor).contentEquals(toolbar.getTitle())
				&& ((MenuItemImpl) toolbar.getMenu().findItem(R.id.action_cart)).isActionButton());
		// a one-colour background dragged from its bar onto the poster is drawn in its colour (at the page's corner)
		Id bg = ((AbsAdapterBackgrounds.IBackground) EditorTextBarTest.dropFromBar(ui, ctrl, AbsBarController.TT_Backgrounds.class, R.string.editor_tool_backgrounds, null)).getUri();
		int color = ui.getCEWE().getModule(CWMResources.class).getFactory().getBackgroundProvider().getMultiColorBackground(bg.getLastSegment()).getColor();
		ProductFlow.until(ui, "the background's colour", () -> poster.getGroups().stream().flatMap(g -> g.getSortedAreas().stream())
				.anyMatch(a -> a.hasAbstraction(AreaProductionBackground.class) && a.getAbstraction(AreaProductionBackground.class).getBackgroundColor() == color));
		RectF page = ctrl.getData().getGroup(ctrl.getCurrentPrjGrpId()).filterPlanes(t -> t.is(PlaneCategory.CUT)).get(0).getInset().asRectF();
		assertEquals(color, EditorPhotobookTest.previewPixel(ctrl, page.left + 10, page.top + 10));
		// a photo picked in the photo bar goes onto the poster (an empty poster cannot be ordered)
		ProductFlow.tap(ui, app.getString(R.string.editor_tool_photos));
		// Camera roll, the folder: each cell draws its photo (as the user sees it), and a tap on one picks it
		int[] colors = ProductFlow.putPhotos(new File("target/poster-photos"), new int[]{1800, 1200}, new int[]{1800, 1200});
		ProductFlow.tap(ui, app.getString(R.string.filepicker_adaptersources_cameraroll), "poster-photos");
		RecyclerView cells = ProductFlow.untilFound(ui, "cells with their photos", () -> {
			RecyclerView list = PhotoselectionStepTest.list(AppStart.findView(ui, ViewNewFileSelection.class));
			return list != null && list.getChildCount() == 2 && shown(list.getChildAt(0), colors) >= 0
					&& shown(list.getChildAt(0), colors) + shown(list.getChildAt(1), colors) == 1 ? list : null;
		});
		cells.getChildAt(0).performClick();
		ProductFlow.until(ui, "the photo on the poster", () -> poster.getGroups().stream().flatMap(g -> g.getSortedAreas().stream())
				.anyMatch(a -> a.hasAbstraction(AreaImage.class) && a.getAbstraction(AreaImage.class).getImage() != null));
		ProductFlow.toCart(ui);
		RunningApp.offMain(() -> {
			List<Order> orders = AbsApplicationCewe.getMCart(app).getCartmanager().getCart().getOrders();
			assertEquals(1, orders.size());
			assertEquals(editor.getProject().getId(), orders.get(0).getContentId());
			// the article of the chosen size
			assertTrue(AbsApplicationCewe.getCeweResources(app).getArticleProvider().getArticleCategories(Integer.parseInt(poster.getArticleId())).containsAll(List.of(ArticleCategory.Poster, sizes.getChoices()[0].size)));
			return null;
		});
	}

	/** Which of the colours the cell shows at its centre (a JPEG's, so near), or -1. */
	private static int shown(View cell, int[] colors) {
		if (cell.getWidth() == 0 || cell.getHeight() == 0) return -1;
		Bitmap drawn = Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888);
		cell.draw(new Canvas(drawn));
		int pixel = drawn.getPixel(cell.getWidth() / 2, cell.getHeight() / 2);
		for (int i = 0; i < colors.length; i++) {
			if (Math.abs(Color.red(pixel) - Color.red(colors[i])) + Math.abs(Color.green(pixel) - Color.green(colors[i])) + Math.abs(Color.blue(pixel) - Color.blue(colors[i])) < 24) return i;
		}
		return -1;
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
}
