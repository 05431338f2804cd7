package de.brilaro.cewe.cases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import de.brilaro.applib_mobilecase.WCIFactory;
import de.brilaro.applib_mobilecase.device_selection.DeviceSelectionActivity;
import de.brilaro.applib_mobilecase.mobilecase_overview.UIS_MobileCaseOverview;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.ui.task.editor_new.ActivityEditor;
import de.brilaro.cewe.applib.core.ui.task.editor_new.ActivityFilePicker;
import de.brilaro.cewe.applib.core.ui.task.editor_new.ViewEditor;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.ui.views.filepicker.ViewNewFileSelection;
import de.brilaro.cewe.applib_book.Gallery;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ProductFlow;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.mobilecases.AdapterCaseCategories;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.mobilecases.AdapterCaseVariants;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.mobilecases.ViewCaseCategoryHeader;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.cewe.grendelppm.TextureViewWidget;
import de.brilaro.cewe.grendelppm.context.BuildContextWidgetTree;
import de.brilaro.cewe.applib.core.ui.task.PhotoselectionStepTest;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.uni_image.UniImage;
import std.datasource.abstractions.dao.Id;

/** A case from the start screen (a device chosen from the device list, its first category and variant tiles) with a gallery photo, to its overview, edited there (turned, its photo swapped) and to the cart. */
public class MobileCaseFlowTest extends AppStart {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@Test
	public void aCaseOfAGalleryPhotoGoesFromItsOverviewToTheCart() throws Exception {
		UIController ui = ProductFlow.up();
		ProductFlow.tap(ui, ui.getContext().getString(de.brilaro.cewe.cewefotowelt.R.string.startscreen_tile_mobilecases));
		// the device header opens the device list; the device chosen there heads the case categories
		String other = RunningApp.offMain(() -> WCIFactory.createWCI(ui.getContext()).getDeviceNames(null)[1]);
		ProductFlow.untilFound(ui, "device header", () -> AppStart.findView(ui, ViewCaseCategoryHeader.class)).performClick();
		DeviceSelectionActivity list = ProductFlow.started(ui.getActivity(), DeviceSelectionActivity.class);
		assertTrue("no " + other, AppStart.runUntil(() -> AppStart.findText(list.getWindow().getDecorView(), other) != null));
		AppStart.click(list.getWindow().getDecorView(), other);
		list.findViewById(R.id.device_selection_apply).performClick();
		ProductFlow.finished(ui.getActivity(), list);
		String heading = ui.getContext().getString(de.brilaro.cewe.cewefotowelt.R.string.mc_showing_models_for, other);
		ProductFlow.until(ui, "the chosen device", () -> AppStart.findView(ui, ViewCaseCategoryHeader.class) != null
				&& AppStart.findText(AppStart.findView(ui, ViewCaseCategoryHeader.class), heading) != null);
		tapTile(ui, AdapterCaseCategories.class);
		// the variant the app has no picture of (gold) shows the catalogue's picture, by its http link
		RecyclerView[] variants = new RecyclerView[1];
		ProductFlow.until(ui, "variant picture", () -> {
			View tile = tile(ui.getActivity().getWindow().getDecorView(), AdapterCaseVariants.class);
			variants[0] = tile == null ? null : (RecyclerView) tile.getParent();
			UniImage picture = variants[0] == null ? null : AppStart.findView(variants[0], UniImage.class);
			if (variants[0] != null && picture == null) variants[0].scrollBy(0, tile.getHeight());
			return picture != null && PhotoselectionStepTest.photo(picture);
		});
		variants[0].scrollToPosition(0);
		tapTile(ui, AdapterCaseVariants.class);
		// two photos in the gallery (red, cyan), the first picked for the case
		File camera = mTmp.newFolder("DCIM", "Camera");
		List<Id> photos = RunningApp.offMain(() -> {
			Gallery.photos(camera, Gallery.minutes(1_600_000_000_000L, 2));
			return Gallery.ids();
		});
		ProductFlow.untilFound(ui, "photo selection", () -> AppStart.findView(ui, ViewNewFileSelection.class)).getFileSelection().select(List.of(photos.get(0)));
		ProductFlow.tapId(ui, R.id.next_button);
		ProductFlow.until(ui, "overview", () -> ui.getCurrentUIS() instanceof UIS_MobileCaseOverview);
		// its navigation bar at the screen's foot, the edit button off the bar's info icon, the cart button's word
		View bar = ui.getActivity().findViewById(R.id.mco_navigation_bar);
		Rect edit = new Rect(), info = new Rect();
		ui.getActivity().findViewById(R.id.mco_preview_edit_button).getGlobalVisibleRect(edit);
		bar.findViewById(R.id.info_icon).getGlobalVisibleRect(info);
		assertTrue(bar.getBottom() == ((View) bar.getParent()).getHeight() && !Rect.intersects(edit, info) && AppStart.findText(bar, ui.getContext().getString(R.string.cart)).isShown());
		// the edit button's word under it
		Rect word = new Rect();
		ui.getActivity().findViewById(R.id.mco_preview_edit_word).getGlobalVisibleRect(word);
		assertTrue(ui.getActivity().findViewById(R.id.mco_preview_edit_word).isShown() && word.top >= edit.bottom && word.left < edit.right && word.right > edit.left);
		// the preview ends above the bar; the system gives it its surface, and in its frames the user's (red) photo fills the case's middle, under the device's grey edge and black camera
		TextureViewWidget preview = ui.getActivity().findViewById(R.id.mco_preview_render_view);
		Rect shown = new Rect(), under = new Rect();
		preview.getGlobalVisibleRect(shown);
		bar.getGlobalVisibleRect(under);
		assertTrue(shown.height() > 0 && shown.bottom <= under.top);
		preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), preview.getWidth(), preview.getHeight());
		Field tree = TextureViewWidget.class.getDeclaredField("buildContextWidgetTree");
		Field frame = BuildContextWidgetTree.class.getDeclaredField("frame");
		tree.setAccessible(true);
		frame.setAccessible(true);
		ProductFlow.until(ui, "photo under the device's edge and camera", () -> caseShows(tree, frame, preview, Color.RED));
		// the word Edit under the edit button opens the editor: the case's page, its photo selected
		ProductFlow.touch(ui.getActivity().findViewById(R.id.mco_preview_edit_word));
		ActivityEditor editor = ProductFlow.started(ui.getActivity(), ActivityEditor.class);
		// the system pauses the overview's activity under the editor and resumes it once the editor is done
		ActivityController<?> overview = ReflectionHelpers.getField(shadowOf(ui.getActivity()), "controller");
		overview.pause();
		ViewEditor view = ProductFlow.untilFound(ui, "editor's photo", () -> {
			ViewEditor v = editor.findViewById(R.id.view_editor);
			return v != null && v.getUserImageMatrix() != null ? v : null;
		});
		assertEquals(photos.get(0), view.getUserImageId());
		TextureViewWidget live = editor.findViewById(R.id.case_editor_render_view);
		live.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), live.getWidth(), live.getHeight());
		ProductFlow.until(ui, "the case's page in the editor", () -> caseShows(tree, frame, live, Color.RED));
		// the 90° button turns the photo
		Matrix before = new Matrix(view.getUserImageMatrix());
		ProductFlow.touch(editor.findViewById(R.id.case_editor_rotate_90));
		ProductFlow.until(ui, "the photo turned", () -> !before.equals(view.getUserImageMatrix()));
		// Swap photos: the picker's second photo replaces it
		ProductFlow.touch(editor.findViewById(R.id.case_editor_button_swap));
		ActivityFilePicker picker = ProductFlow.started(editor, ActivityFilePicker.class);
		ViewNewFileSelection selection = ProductFlow.untilFound(ui, "picker", () -> picker.findViewById(R.id.fileselection));
		selection.getFileSelection().select(List.of(photos.get(1)));
		ProductFlow.until(ui, "picked", () -> selection.getFileSelection().getSelectedFiles().contains(photos.get(1)));
		picker.findViewById(R.id.next_button).performClick();
		ProductFlow.finished(editor, picker);
		ProductFlow.until(ui, "the photo swapped", () -> photos.get(1).equals(view.getUserImageId()) && caseShows(tree, frame, live, Color.CYAN));
		// Done: back on the overview, which shows the new photo
		ProductFlow.touch(editor.findViewById(R.id.case_editor_button_done));
		ProductFlow.until(ui, "editor done", editor::isFinishing);
		overview.resume();
		ProductFlow.until(ui, "the new photo in the overview", () -> caseShows(tree, frame, preview, Color.CYAN));
		// the overview's next button is its cart icon
		ProductFlow.tapId(ui, R.id.next_button_icon);
		ProductFlow.until(ui, "cart", () -> ui.getCurrentUIS() instanceof UIS_Shoppingcart);
		CWProjectCase ordered = (CWProjectCase) AbsApplicationCewe.getInstance(RuntimeEnvironment.getApplication()).getWorkingProject(null);
		assertEquals(ordered.getId(), RunningApp.offMain(() -> AbsApplicationCewe.getMCart(RuntimeEnvironment.getApplication()).getCartmanager().getCart().getOrders().get(0).getContentId()));
		// the edited case: the swapped photo
		assertEquals(photos.get(1), new CaseEditor(ordered.getModel().get()).getUserImageArea(GroupId.Page0).getImage());
	}

	/** Whether the view's last frame shows the photo of this colour in the case's middle, under the device's grey edge and black camera. */
	private static boolean caseShows(Field tree, Field frame, TextureViewWidget view, int colour) {
		try {
			Bitmap f = tree.get(view) == null ? null : (Bitmap) frame.get(tree.get(view));
			int middle = f == null ? 0 : f.getPixel(f.getWidth() / 2, f.getHeight() / 2);
			return f != null && Math.abs(Color.red(middle) - Color.red(colour)) < 100 && Math.abs(Color.blue(middle) - Color.blue(colour)) < 100 && shows(f, 40) && shows(f, 10);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** Whether the frame shows the grey of this level anywhere. */
	private static boolean shows(Bitmap f, int grey) {
		for (int y = 0; y < f.getHeight(); y++) for (int x = 0; x < f.getWidth(); x++) {
			int c = f.getPixel(x, y);
			if (Color.alpha(c) == 255 && Math.abs(Color.red(c) - grey) < 6 && Math.abs(Color.green(c) - grey) < 6 && Math.abs(Color.blue(c) - grey) < 6) return true;
		}
		return false;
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
