package de.brilaro.android.filepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.datasourceviewgetter.ViewDirectory;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.ui.views.filepicker.ViewFilePickerExperience;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.utils.UtilSourceManagerInit;

import std.None;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.services.ServiceDSL;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilePickerTest {

	private DataSource mDs;

	@Before
	public void setUp() throws Exception {
		try {
			SourceManager.get();
		} catch (IllegalStateException notYet) {
			SourceManager.init();
		}
		// the Explorer source as the app sets it up (with its filter), off the main thread
		Thread init = new Thread(() -> UtilSourceManagerInit.initSourceManager(RuntimeEnvironment.getApplication(), List.of("SourceExplorer")));
		init.start();
		init.join();
		mDs = SM.getDSP().getDataSource(VFS.ID_LOCAL_FS).get();
	}

	private Id id(File file) {
		return DS.get(mDs, Path.create(file.getAbsolutePath().substring(1).split("/"))).get().get(DTId.class).get();
	}

	private static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(what, condition.getAsBoolean());
	}

	/** The child showing the entry of that name. */
	private static View cell(IFilePicker picker, String name) {
		MVW_BasicScrollList<?> list = ((ImplFilePickerBasic) picker).getScrollListForDnD();
		for (int i = 0; i < list.getModview().getChildCount(); i++) {
			View child = list.getModview().getChildAt(i);
			DTO dto = (DTO) list.getAdapter().getItem(list.getModview().getPositionOf(child));
			if (dto != null && name.equals(dto.get(DTDisplayName.class, null))) {
				return child;
			}
		}
		throw new AssertionError("no entry " + name);
	}

	/** Clicked as a user taps it. */
	private static void tap(IFilePicker picker, String name) {
		cell(picker, name).performClick();
	}

	/** Whether the cell's child is laid out with a size and within the cell. */
	private static boolean inside(View cell, View child) {
		return child.getWidth() > 0 && child.getHeight() > 0 && child.getLeft() >= 0 && child.getTop() >= 0
				&& child.getRight() <= cell.getWidth() && child.getBottom() <= cell.getHeight();
	}

	/** A one-colour photo of that size. */
	private static void photo(File file, int width, int height, Bitmap.CompressFormat format) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(format, 90, out);
		}
	}

	/** The names the picker's list shows. */
	private static Set<String> names(IFilePicker picker) {
		MVW_BasicScrollList<?> list = ((ImplFilePickerBasic) picker).getScrollListForDnD();
		Set<String> names = new HashSet<>();
		for (int i = 0; i < list.getModview().getChildCount(); i++) {
			DTO dto = (DTO) list.getAdapter().getItem(list.getModview().getPositionOf(list.getModview().getChildAt(i)));
			if (dto != null) names.add(dto.get(DTDisplayName.class, null));
		}
		return names;
	}

	@Test
	public void browsesTheExplorerIntoAFolderAndPicksAPhoto() throws Exception {
		File picks = new File(Environment.getExternalStorageDirectory(), "Picks 2019");
		picks.mkdirs();
		photo(new File(picks, "snow.jpg"), 300, 200, Bitmap.CompressFormat.JPEG);
		photo(new File(picks, "ice.png"), 200, 300, Bitmap.CompressFormat.PNG);
		Files.write(new File(picks, "list.txt").toPath(), new byte[]{1, 2, 3});
		// the activity gives the picker its permissions service, as the app's activity does
		WDYActivity activity = Robolectric.buildActivity(WDYActivity.class).setup().get();
		activity.getServiceContainer().declare(new ServiceDSL.Module() {
			ServiceDSL.require<ServiceActivityEvents<WDYActivity>> events;
			ServiceDSL.export<ServicePermissions> permissions = () -> new ServicePermissions<>(events.require());
		}).start();
		// built as the photo picker's source view builds it, loaded at the Explorer's root
		ViewFilePickerExperience view = new ViewFilePickerExperience(activity, null, 0, null);
		activity.setContentView(view);
		ISourceManager.ISource explorer = SM.get().getSourceBySourceId("SourceExplorer").get();
		IFilePicker[] built = new IFilePicker[1];
		view.withPicker(p -> {
			built[0] = p;
			p.load(new IFilePicker.LocationSettings(explorer.getId(), explorer.getRootDirectory(), null, explorer.getRootDirectory()));
		});
		idleUntil("asked", () -> shadowOf(activity).getLastRequestedPermission() != null);
		IFilePicker picker = built[0];
		Context context = RuntimeEnvironment.getApplication();
		ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
		// a device refuses at once what the manifest does not declare
		assertTrue(Arrays.asList(context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions).containsAll(Arrays.asList(req.requestedPermissions)));
		shadowOf(activity).grantPermissions(req.requestedPermissions);
		activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		idleUntil("the storage lists the folder", () -> names(picker).contains("Picks 2019"));
		// the folder's cell shows its preview and its name whole
		ViewDirectory folder = (ViewDirectory) cell(picker, "Picks 2019");
		assertTrue(inside(folder, folder.getViewPreview()) && inside(folder, folder.getViewName()));

		// into the folder: its photos, not the text file; a tap picks a photo, the view hands it back
		tap(picker, "Picks 2019");
		idleUntil("photos listed", () -> names(picker).equals(Set.of("snow.jpg", "ice.png")));
		for (String name : new String[]{"snow.jpg", "ice.png"}) {
			ImageView thumbnail = (ImageView) ((ViewGroup) cell(picker, name)).getChildAt(0);
			idleUntil(name + " drawn in its cell", () -> thumbnail.getDrawable() != null && inside(cell(picker, name), thumbnail));
		}
		tap(picker, "snow.jpg");
		idleUntil("snow.jpg picked", () -> view.getSelection().equals(Set.of(id(new File(picks, "snow.jpg")))));

		// up again; the location survives a restart through its bundle
		assertTrue(picker.canGoUp());
		picker.goUp();
		idleUntil("back at the root", () -> names(picker).contains("Picks 2019"));
		IFilePicker.LocationSettings restored = new IFilePicker.LocationSettings(picker.getLocationSettings().get().asBundle());
		assertEquals(explorer.getRootDirectory(), restored.getDirectory().get());

		// select all in the folder takes its photos (not the text file)
		picker.load(new IFilePicker.LocationSettings(explorer.getId(), id(picks), null, explorer.getRootDirectory()));
		idleUntil("photos listed again", () -> names(picker).equals(Set.of("snow.jpg", "ice.png")));
		picker.selectAllInCurrentLocation();
		idleUntil("photos selected", () -> picker.getSelection().getSelectedFiles().equals(Set.of(id(new File(picks, "snow.jpg")), id(new File(picks, "ice.png")))));

		// a second tap on a picked photo takes it back
		tap(picker, "snow.jpg");
		idleUntil("snow.jpg dropped", () -> !picker.getSelection().has(id(new File(picks, "snow.jpg"))));

		// up and at once into the folder again, before the first listing came: both loads end
		Task<None> up = picker.load(new IFilePicker.LocationSettings(explorer.getId(), explorer.getRootDirectory(), null, explorer.getRootDirectory()));
		Task<None> into = picker.load(new IFilePicker.LocationSettings(explorer.getId(), id(picks), null, explorer.getRootDirectory()));
		idleUntil("both loads ended", () -> up.isDone() && into.isDone());
		idleUntil("photos listed once more", () -> names(picker).equals(Set.of("snow.jpg", "ice.png")));
	}

	/** A source refusing access is signed in again; its error closes even when the caller gave no retry task. */
	@Test
	public void aRefusingSourceIsSignedInAgainAndItsErrorCloses() throws Exception {
		WDYActivity activity = Robolectric.buildActivity(WDYActivity.class).setup().get();
		DSErr denied = new DSErr(DSErr.DSErrType.AuthenticationDenied, "access denied");
		denied.setDataSourceId(VFS.ID_LOCAL_FS);
		AtomicReference<Boolean> closed = new AtomicReference<>();
		DefaultFutureManager.showExceptionDialog(activity, denied.asException(), null, null, (dialog, failed) -> closed.set(failed));
		idleUntil("the error closed", () -> closed.get() != null);
		assertFalse(closed.get());
	}
}
