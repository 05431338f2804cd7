package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore.Images.Media;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import com.brilaro.wdg.RectF;

import de.brilaro.android.core.ui.dnd.DnDTransferableImage;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.ui.task.styleselection.StyleSelectionControllerView;
import de.brilaro.cewe.applib.core.ui.task.styleselection.StyleSelectionPreviewView;
import de.brilaro.cewe.applib.core.ui.views.filepicker.ViewNewFileSelection;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateFullChoicePage;
import de.brilaro.core.collections.Collections;
import de.brilaro.shoppingcart.Order;
import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/** The product flows' tests walk the running app from its start screen as the user taps. */
public final class ProductFlow {

	private ProductFlow() {
	}

	/** The app as after its setup, launched up to its start screen. */
	public static UIController up() throws Exception {
		RunningApp.setUp(AppStart.sXtci, AppStart.sPortal);
		UIController ui = AppStart.launch();
		assertTrue("no start screen", AppStart.runUntil(() -> ui.getCurrentUIS() instanceof UIS_MainStart));
		return ui;
	}

	/** Home (the side menu) shows the start screen's tiles, not the product page visited last. */
	public static void home(UIController ui) throws Exception {
		AppStart.findView(AppStart.findView(ui, Toolbar.class), ImageButton.class).performClick();
		tap(ui, "Home");
		until(ui, "tiles", () -> ui.getCurrentUIS() instanceof UIS_MainStart && AppStart.findView(ui, ViewFull_MainStart.class) != null
				&& AppStart.findView(ui, ViewSelStateFullChoicePage.class) == null);
	}

	/** Runs the app until the condition holds, failing with what shows (and a dialog's texts) if it does not. */
	public static void until(UIController ui, String what, BooleanSupplier condition) throws Exception {
		if (!AppStart.runUntil(condition)) {
			Dialog d = ShadowDialog.getLatestDialog();
			throw new AssertionError("no " + what + " on " + ui.getCurrentUIS() + (d != null && d.isShowing() ? ", dialog" + texts(d.getWindow().getDecorView()) : ""));
		}
	}

	/** Runs the app until the supplier finds something, failing with a screenshot of what shows if it does not. */
	public static <T> T untilFound(UIController ui, String step, Supplier<T> found) throws Exception {
		if (AppStart.runUntil(() -> found.get() != null)) return found.get();
		AppStart.writeScreenshot(ui, new File("target/" + step + ".png"));
		throw new AssertionError("no " + step + " on " + ui.getCurrentUIS());
	}

	private static String texts(View v) {
		String s = v instanceof TextView && v.isShown() ? " '" + ((TextView) v).getText() + "'" : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	/** Taps each text (or an image button's description) once it shows. */
	public static void tap(UIController ui, String... texts) throws Exception {
		for (String text : texts) {
			// a showing dialog's window first, then the activity's
			Supplier<View> root = () -> {
				Dialog d = ShadowDialog.getLatestDialog();
				View dv = d != null && d.isShowing() ? d.getWindow().getDecorView() : null;
				return dv != null && (AppStart.findText(dv, text) != null || described(dv, text) != null) ? dv : ui.getActivity().getWindow().getDecorView();
			};
			assertTrue("no '" + text + "' on " + ui.getCurrentUIS(), AppStart.runUntil(() -> AppStart.findText(root.get(), text) != null || described(root.get(), text) != null));
			View decor = root.get();
			if (AppStart.findText(decor, text) != null) AppStart.click(decor, text);
			else described(decor, text).performClick();
		}
	}

	private static View described(View v, String text) {
		if (v.getContentDescription() != null && text.contentEquals(v.getContentDescription()) && v.hasOnClickListeners()) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = described(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** Runs the activity the parent starts for a result as the system does: only a declared one, with its manifest theme. */
	public static <A extends Activity> A started(Activity parent, Class<A> type) throws Exception {
		// the started intents are kept for the whole app: those of activities handled before go first
		assertTrue("nothing started by " + parent, AppStart.runUntil(() -> {
			while (shadowOf(parent).peekNextStartedActivityForResult() != null
					&& !String.valueOf(shadowOf(parent).peekNextStartedActivityForResult().intent.getComponent()).endsWith("/" + type.getName() + "}")) {
				shadowOf(parent).getNextStartedActivityForResult();
			}
			return shadowOf(parent).peekNextStartedActivityForResult() != null;
		}));
		Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
		assertNotNull(intent + " resolves to no declared activity", parent.getPackageManager().resolveActivity(intent, 0));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Once the child finishes, hands its result to the parent that started it. */
	public static void finished(Activity parent, Activity child) throws Exception {
		assertTrue(child + " goes on", AppStart.runUntil(child::isFinishing));
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** A finger's tap at the view's centre, which goes to whatever lies on top there. */
	public static void touch(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The design chooser's first design cell, once its picture fills the cell. */
	public static StyleSelectionPreviewView designCell(UIController ui) throws Exception {
		return untilFound(ui, "design chooser", () -> {
			StyleSelectionControllerView chooser = AppStart.findView(ui, StyleSelectionControllerView.class);
			RecyclerView list = chooser == null ? null : AppStart.findView(chooser, RecyclerView.class);
			StyleSelectionPreviewView cell = list != null && list.isShown() ? list.findViewById(R.id.previewView) : null;
			ImageView picture = cell == null ? null : cell.findViewById(R.id.imageView);
			return picture != null && picture.getDrawable() instanceof BitmapDrawable && picture.getHeight() == ((View) picture.getParent()).getHeight() ? cell : null;
		});
	}

	/** Back out of an editor: its own Backs first (an open bar or list closes, then its note says that one more leaves it), then the one that leaves. */
	public static void leaveEditor(UIController ui) {
		String leave = ui.getActivity().getString(R.string.editor_note_leave_editor);
		ShadowToast.reset();
		for (int i = 0; i < 3 && !leave.equals(ShadowToast.getTextOfLatestToast()); i++) {
			ui.getActivity().onBackPressed();
			shadowOf(Looper.getMainLooper()).idle();
		}
		ui.getActivity().onBackPressed();
	}

	/** Taps the shown, enabled view of the id (the bottom bar's next button) once it shows. */
	public static void tapId(UIController ui, int id) throws Exception {
		View decor = ui.getActivity().getWindow().getDecorView();
		assertTrue("no button on " + ui.getCurrentUIS(), AppStart.runUntil(() -> decor.findViewById(id) != null && decor.findViewById(id).isShown() && decor.findViewById(id).isEnabled()));
		decor.findViewById(id).performClick();
	}

	/** The editor's cart action; the project check's list of issues goes on to the order, until the cart shows. */
	public static void toCart(UIController ui) throws Exception {
		Toolbar toolbar = AppStart.findView(ui, Toolbar.class);
		until(ui, "cart action", () -> toolbar.getMenu().findItem(R.id.action_cart) != null);
		toolbar.getMenu().performIdentifierAction(R.id.action_cart, 0);
		until(ui, "the cart", () -> {
			for (Dialog check : ShadowDialog.getShownDialogs()) {
				View order = check.findViewById(R.id.next_button);
				if (order != null && order.isShown()) order.performClick();
			}
			return ui.getCurrentUIS() instanceof UIS_Shoppingcart;
		});
	}

	/** The cart holds one order, of the project. */
	public static void inCart(Object projectId) throws Exception {
		RunningApp.offMain(() -> {
			List<Order> orders = AbsApplicationCewe.getMCart(RuntimeEnvironment.getApplication()).getCartmanager().getCart().getOrders();
			assertEquals(1, orders.size());
			assertEquals(projectId, orders.get(0).getContentId());
			return null;
		});
	}

	/** Puts n photos (1800x1200, each its own colour) into the device gallery and picks them in the photo selection that shows. */
	public static void pickPhotos(UIController ui, File folder, int n) throws Exception {
		int[][] sizes = new int[n][];
		Arrays.fill(sizes, new int[]{1800, 1200});
		pickPhotos(ui, folder, sizes);
	}

	/** The same with one photo (IMG_1000, IMG_1001 ...) per size {width, height}. */
	public static void pickPhotos(UIController ui, File folder, int[]... sizes) throws Exception {
		putPhotos(folder, sizes);
		List<Id> photos = RunningApp.offMain(() -> {
			List<DTO> buckets = DS.list(SM.getDSP(), Id.create("mediastore")).get();
			return Collections.map(DS.list(SM.getDSP(), buckets.get(0).get(DTId.class).get()).get(), dto -> dto.get(DTId.class).get());
		});
		assertTrue("no photo selection on " + ui.getCurrentUIS(), AppStart.runUntil(() -> AppStart.findView(ui, ViewNewFileSelection.class) != null));
		AppStart.findView(ui, ViewNewFileSelection.class).getFileSelection().select(photos);
	}

	/** Puts one photo (IMG_1000, IMG_1001 ...) per size {width, height} into the device gallery, each its own colour; returns the colours. */
	public static int[] putPhotos(File folder, int[]... sizes) throws Exception {
		folder.mkdirs();
		int n = sizes.length;
		int[] colors = new int[n];
		for (int i = 0; i < n; i++) {
			File file = new File(folder, "IMG_" + (1000 + i) + ".jpg");
			Bitmap bitmap = Bitmap.createBitmap(sizes[i][0], sizes[i][1], Bitmap.Config.ARGB_8888);
			new Canvas(bitmap).drawColor(colors[i] = Color.HSVToColor(new float[]{i * 360f / n, .6f, .9f}));
			try (OutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			ContentValues values = new ContentValues();
			values.put(Media.DATA, file.getAbsolutePath());
			values.put(Media.DATE_TAKEN, 1_600_000_000_000L + i * 60_000L);
			RuntimeEnvironment.getApplication().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
		}
		return colors;
	}

	/** Drops a photo file (one colour) from the photo bar onto the middle of the rectangle (project units) of the editor's page. */
	public static boolean dropPhoto(AbsPrjEngineCtrl<?> ctrl, RectF target, File file) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(1800, 1200, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		try (OutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Id photo = Id.create(VFS.getDefault().getId(), Path.fromFile(file.getAbsoluteFile()));
		float[] p = {target.centerX(), target.centerY()};
		ctrl.getEngineTouch().getViewMatrix().mapPoints(p, p);
		int[] loc = new int[2];
		ctrl.getView(null).getLocationOnScreen(loc);
		return ctrl.dropOnPlane(new IProjectEditEngine.VirtualDataObjectWithType() {
			@Override public Id getId() { return photo; }
			@Override public String getContentType() { return DnDTransferableImage.PICTURE_FLAVOR; }
			@Override public float getFrameToShow() { return 0f; }
		}, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, loc[0] + p[0], loc[1] + p[1], 0));
	}
}
