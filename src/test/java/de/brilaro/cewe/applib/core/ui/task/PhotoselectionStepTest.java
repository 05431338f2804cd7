package de.brilaro.cewe.applib.core.ui.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.applib.eventbox.ui.UIS_EventBoxAssistDesign;
import de.brilaro.applib.eventbox.ui.UIS_EventBoxAssistPhotoselection;
import de.brilaro.applib.eventbox.ui.UIS_EventBoxOverview;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.SharingActivity;
import de.brilaro.cewe.applib.core.maic.config.MaicOverrideConfig;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.ui.views.filepicker.ViewNewFileSelection;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;
import de.brilaro.cewe.applib_book.Gallery;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ProductFlow;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.event_box.CWProjectEventBox;
import de.brilaro.cewe.event_box.EventBoxEditor;
import de.brilaro.cewe.event_box.ProjectDocumentEventBox;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.uni_image.UniImage;
import std.datasource.abstractions.dao.Id;

public class PhotoselectionStepTest extends AppStart {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/** The list of the photo picker's current page. */
	public static RecyclerView list(ViewNewFileSelection picker) {
		return AppStart.findView(picker.currentView(), RecyclerView.class);
	}

	/**
	 * Goes back to the picker's sources, taps the source and its folders by name, until the photos
	 * show, each as its thumbnail laid out with a width.
	 */
	public static void browse(ViewNewFileSelection picker, int photos, String... names) throws Exception {
		for (int i = 0; i < 3; i++) picker.navigateBackwards();
		for (String name : names) {
			// a list shows the rows in sight: scrolled on as the user does
			assertTrue("no " + name, AppStart.runUntil(() -> {
				RecyclerView rows = list(picker);
				if (AppStart.findText(picker.currentView(), name) == null && rows != null) rows.scrollBy(0, rows.canScrollVertically(1) ? rows.getHeight() / 2 : -rows.computeVerticalScrollOffset());
				return AppStart.findText(picker.currentView(), name) != null;
			}));
			AppStart.click(picker.currentView(), name);
		}
		shows(picker, photos, names[names.length - 1]);
	}

	/** Waits until the picker's page shows the photos as thumbnails in justified rows. */
	public static void shows(ViewNewFileSelection picker, int photos, String where) throws Exception {
		assertTrue("no thumbnails in " + where, AppStart.runUntil(() -> {
			RecyclerView list = list(picker);
			for (int i = 0; list != null && i < list.getChildCount(); i++) {
				UniImage image = AppStart.findView(list.getChildAt(i), UniImage.class);
				if (list.getChildAt(i).getWidth() == 0 || !photo(image)) return false;
			}
			return list != null && list.getChildCount() == photos;
		}));
		boolean justified = AppStart.runUntil(() -> unjustified(list(picker)) == null);
		assertTrue("not justified in " + where + ": " + unjustified(list(picker)), justified);
	}

	/** The image view shows a bitmap of its size (not the spinner or a stretched 1×1 square). */
	public static boolean photo(UniImage image) {
		return image.getDrawable() instanceof BitmapDrawable && image.getDrawable().getIntrinsicWidth() >= image.getWidth() / 2
				&& image.getDrawable().getIntrinsicHeight() >= image.getHeight() / 2;
	}

	/**
	 * Null if each thumbnail has its photo's aspect ratio and lies within the list's width, and each
	 * row but the last fills that width; else where the first cell that does not lies. A stretched
	 * row rounds each photo's width, so its end may miss the width by a few pixels either way.
	 */
	static String unjustified(RecyclerView list) {
		int n = list.getChildCount(), last = list.getChildAt(n - 1).getTop();
		for (int i = 0; i < n; i++) {
			View cell = list.getChildAt(i);
			int[] size = AppStart.findView(cell, UniImage.class).getImageSize();
			boolean endsRow = i == n - 1 || list.getChildAt(i + 1).getTop() != cell.getTop();
			if (size == null || Math.abs(cell.getWidth() - cell.getHeight() * size[0] / (float) size[1]) > 3
					|| cell.getLeft() < 0 || cell.getRight() > list.getWidth() + 4
					|| endsRow && cell.getTop() != last && list.getWidth() - list.getPaddingRight() - cell.getRight() > 4) {
				return "cell " + i + " of " + n + " (item " + list.getChildAdapterPosition(cell) + ") at " + cell.getLeft() + "," + cell.getTop() + "-"
						+ cell.getRight() + "," + cell.getBottom() + ", its photo " + (size == null ? "of no size" : size[0] + "x" + size[1])
						+ ", in a list " + list.getWidth() + " wide";
			}
		}
		return null;
	}

	/** The cell shows the selection's on mark. */
	public static boolean marked(View cell) {
		View on = cell.findViewById(R.id.selectionIconOn);
		return on.isShown() && on.getWidth() > 0 && !cell.findViewById(R.id.selectioniconOff).isShown();
	}

	/**
	 * The event box's photo step (two photos, as the product page opens it) takes the user's
	 * photos, shown as thumbnails, from the camera roll, those shared into the app last and an
	 * album: one is too few to go on, two go on to the design step; its Next and the overview's
	 * Done put the box of the two photos into the cart.
	 */
	@Test
	public void photosOfTheCameraRollTheSharedAndAnAlbumMakeABoxForTheCart() throws Exception {
		RunningApp.setUp(AppStart.sXtci, AppStart.sPortal);
		// MAIC off: its media scan would walk the host's whole file system ("local-fs" from "/")
		RunningApp.offMain(() -> {
			MaicOverrideConfig.getInstance(RuntimeEnvironment.getApplication()).setOverride(true);
			return null;
		});
		UIController ui = AppStart.launch();
		// the start screen comes up after the setup: enter only once it shows
		assertTrue(AppStart.runUntil(() -> ui.getCurrentUIS() instanceof UIS_MainStart));
		File camera = mTmp.newFolder("DCIM", "Camera");
		File album = mTmp.newFolder("Pictures", "Lake Garda");
		// a folder of the device's storage: six photos of 16:9, 2:3 and 3:2 and a note
		File holiday = new File(Environment.getExternalStorageDirectory(), "Holiday 2024");
		int[][] sizes = {{640, 360}, {400, 600}, {600, 400}};
		ArrayList<Uri> shared = new ArrayList<>();
		RunningApp.offMain(() -> {
			Gallery.photos(camera, Gallery.minutes(1_600_000_000_000L, 3));
			Gallery.photos(album, Gallery.minutes(1_500_000_000_000L, 2));
			holiday.mkdirs();
			for (int i = 0; i < 6; i++) {
				Bitmap photo = Bitmap.createBitmap(sizes[i % 3][0], sizes[i % 3][1], Bitmap.Config.ARGB_8888);
				new Canvas(photo).drawColor(Color.YELLOW);
				File file = new File(holiday, "beach" + i + ".jpg");
				try (OutputStream out = new FileOutputStream(file)) {
					photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
				}
				shared.add(Uri.fromFile(file));
			}
			Files.writeString(new File(holiday, "notes.txt").toPath(), "no photo");
			return null;
		});

		// the photos shared into the app by another app
		Robolectric.buildActivity(SharingActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared)).setup();
		assertTrue(AppStart.runUntil(() -> ShadowDialog.getLatestDialog() != null));

		// as the Valentine box's product page goes on
		UIStates.setGoing(UIStates.UIDirection.Forward, ui, () -> new UIS_EventBoxAssistPhotoselection(ui,
				UIS_EventBoxAssistPhotoselection.createBundle(ui.getActivity(), 7996)));
		assertTrue(AppStart.runUntil(() -> ui.getCurrentUIS() instanceof UIS_EventBoxAssistPhotoselection));
		UIS_EventBoxAssistPhotoselection step = (UIS_EventBoxAssistPhotoselection) ui.getCurrentUIS();
		browse(step.mFileSelection, 3, "Camera roll", "Camera");
		String next = ui.getActivity().getString(R.string.button_next);

		list(step.mFileSelection).getChildAt(0).performClick();
		assertTrue(AppStart.runUntil(() -> step.getCurrentSelection().size() == 1));
		// the tapped photo is marked, an untapped one not
		assertTrue(AppStart.runUntil(() -> marked(list(step.mFileSelection).getChildAt(0))));
		assertFalse(marked(list(step.mFileSelection).getChildAt(1)));
		assertFalse(step.mBottomBar.isShown());
		AppStart.click(ui.getActivity().getWindow().getDecorView(), next);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertSame(step, ui.getCurrentUIS());

		browse(step.mFileSelection, 6, "Shared with the app");
		browse(step.mFileSelection, 6, "Explorer", "Holiday 2024");
		browse(step.mFileSelection, 2, "Albums", "Lake Garda");
		list(step.mFileSelection).getChildAt(1).performClick();
		assertTrue(AppStart.runUntil(() -> step.getCurrentSelection().size() == 2));
		assertTrue(step.mBottomBar.isShown());
		AppStart.click(ui.getActivity().getWindow().getDecorView(), next);
		assertTrue(AppStart.runUntil(() -> ui.getCurrentUIS() instanceof UIS_EventBoxAssistDesign));

		// the design's Next, then the overview's Done: the box of the two photos goes to the cart
		Set<Id> chosen = new HashSet<>(step.getCurrentSelection());
		ProductFlow.tapId(ui, R.id.next_button);
		ProductFlow.until(ui, "overview", () -> ui.getCurrentUIS() instanceof UIS_EventBoxOverview);
		ProductFlow.until(ui, "its title", () -> AppStart.findText(AppStart.findView(ui, Toolbar.class), "Your event box") != null);
		// the box's sides beside the inner cover, cut from the outer cover's picture
		ImageView strip = ui.getActivity().findViewById(R.id.event_box_overview_inner_bottom_left);
		ProductFlow.until(ui, "its side strips", () -> strip.getDrawable() != null);
		// in sight, above the bottom bar
		assertTrue(strip.getBottom() <= ((View) strip.getParent()).getHeight());
		ProductFlow.until(ui, "the price's info word", () -> AppStart.findText(AppStart.findView(ui, ViewButtonNavigationBottomBar.class), "Price details").isShown());
		ProductFlow.tapId(ui, R.id.next_button);
		ProductFlow.until(ui, "cart", () -> ui.getCurrentUIS() instanceof UIS_Shoppingcart);
		EventBoxEditor box = RunningApp.offMain(() -> {
			String id = AbsApplicationCewe.getMCart(ui.getContext()).getCartmanager().getCart().getOrders().get(0).getContentId();
			return new EventBoxEditor((ProjectDocumentEventBox) AbsApplicationCewe.getWorkspace(ui.getContext()).load(CWProjectEventBox.class, id).get().getModel().get());
		});
		assertEquals(chosen, Set.of(box.getImageArea(GroupId.OuterCover).getAbstraction(AreaImage.class).getImage(), box.getImageArea(GroupId.InnerCover).getAbstraction(AreaImage.class).getImage()));
	}
}
