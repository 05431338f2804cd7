package de.brilaro.android.sourcemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import de.brilaro.cewe.applib.core.utils.UtilSourceManagerInit;
import de.brilaro.stubs.mediastore.MediaProviderStandIn;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * A gallery photo that moved to another folder is missing under its old id; ensureDTO, as the project
 * check calls it, searches the sources the user picks and hands on the photo at its new place.
 */
@RunWith(RobolectricTestRunner.class)
public class RelinkMovedPhotoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Uri insert(Context context, File file) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ContentValues values = new ContentValues();
		values.put(Media.DATA, file.getAbsolutePath());
		return context.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
	}

	private static Id find(DataSource ds, String folder, String name) {
		for (DTO bucket : DS.list(ds, Id.create(ds.getId())).get()) {
			if (folder.equals(bucket.get(DTDisplayName.class).get())) {
				for (DTO photo : DS.list(ds, bucket.get(DTId.class).get()).get()) {
					if (name.equals(photo.get(DTDisplayName.class).get())) {
						return photo.get(DTId.class).get();
					}
				}
			}
		}
		throw new AssertionError(folder + "/" + name);
	}

	/** The button of that text in the dialog shown last, or null. */
	private static Button button(CharSequence text) {
		for (View v : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, new ArrayList<>())) {
			if (text.toString().contentEquals(((Button) v).getText())) {
				return (Button) v;
			}
		}
		return null;
	}

	private static List<View> views(View v, Class<?> type, List<View> out) {
		if (type.isInstance(v)) out.add(v);
		for (int c = 0; v instanceof ViewGroup && c < ((ViewGroup) v).getChildCount(); c++) views(((ViewGroup) v).getChildAt(c), type, out);
		return out;
	}

	private static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(what, condition.getAsBoolean());
	}

	@Test
	public void movedGalleryPhotoIsFoundAtItsNewPlace() throws Exception {
		Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ContextProvider cp = new ContextProvider() {
			@Override
			public Context getContext() {
				return activity;
			}

			@Override
			public AuthCacheProvider.AuthCache getAuthCache() {
				return null;
			}
		};
		try {
			SourceManager.get();
		} catch (IllegalStateException notYet) {
			SourceManager.init();
		}
		Thread init = new Thread(() -> UtilSourceManagerInit.initSourceManager(activity, List.of("SourceAlbums", "SourceCameraRoll")));
		init.start();
		init.join();
		DataSource gallery = SM.get().getSourceBySourceId("SourceAlbums").get().getDataSource();

		// the photo moves from its trip folder to another: the gallery numbers it anew
		Uri old = insert(activity, new File(tmp.getRoot(), "DCIM/Trip/beach.jpg"));
		Id missing = find(gallery, "Trip", "beach.jpg");
		// read once through the sources' pool, as when the photo was placed (this caches its entry)
		DS.get(SM.getDSP(), missing).get();
		activity.getContentResolver().delete(old, null, null);
		insert(activity, new File(tmp.getRoot(), "Pictures/Holiday/beach.jpg"));
		Id moved = find(gallery, "Holiday", "beach.jpg");
		// as the project check asks for a photo it can't read
		Task<DTO> relinked = SM.ensureDTO(cp, missing, new ErrHandlerSettings().disableDTOCache());
		idleUntil("start dialog", () -> ShadowDialog.getLatestDialog() != null);
		// the start dialog offers the photo's own source once, preselected; its search ends in a summary
		Set<String> names = new HashSet<>();
		for (View box : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CheckBox.class, new ArrayList<>())) {
			assertTrue("twice: " + ((CheckBox) box).getText(), names.add(((CheckBox) box).getText().toString()));
		}
		button(activity.getText(R.string.button_okay)).performClick();
		idleUntil("search done", () -> button(activity.getText(R.string.button_ok)) != null);
		button(activity.getText(R.string.button_ok)).performClick();
		idleUntil("relinked", relinked::isDone);
		assertEquals(moved, relinked.await().get().get(DTId.class).get());
	}
}
