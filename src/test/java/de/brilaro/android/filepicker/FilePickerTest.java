package de.brilaro.android.filepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.mvw.ModView;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.sourcemanager.AuthCacheProvider;
import de.brilaro.android.sourcemanager.BaseSources;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.sourcemanager.SourceManager;

import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DataSource mDs;

	@Before
	public void setUp() {
		ISourceManager sm;
		try {
			sm = SourceManager.get();
		} catch (IllegalStateException notYet) {
			sm = SourceManager.init();
		}
		if (!sm.getSourceBySourceId("SourceExplorer").isPresent()) {
			sm.addSource(new BaseSources.SourceExplorer());
		}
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

	private static ModView files(IFilePicker picker) {
		return ((ImplFilePickerBasic) picker).getScrollListForDnD().getModview();
	}

	/** The child showing the entry of that name, clicked as a user taps it. */
	private static void tap(IFilePicker picker, String name) {
		MVW_BasicScrollList<?> list = ((ImplFilePickerBasic) picker).getScrollListForDnD();
		for (int i = 0; i < list.getModview().getChildCount(); i++) {
			View child = list.getModview().getChildAt(i);
			DTO dto = (DTO) list.getAdapter().getItem(list.getModview().getPositionOf(child));
			if (dto != null && name.equals(dto.get(DTDisplayName.class, null))) {
				child.performClick();
				return;
			}
		}
		throw new AssertionError("no entry " + name);
	}

	@Test
	public void browsesAFolderTreeAndPicksFilesIntoTheSelection() throws Exception {
		File root = tmp.newFolder("photos");
		new File(root, "trip").mkdirs();
		for (String name : new String[]{"a.jpg", "b.png", "notes.txt", "trip/c.jpg"}) {
			Files.write(new File(root, name).toPath(), new byte[]{1, 2, 3});
		}
		Context context = RuntimeEnvironment.getApplication();
		ContextProvider cp = new ContextProvider() {
			@Override
			public Context getContext() {
				return context;
			}

			@Override
			public AuthCacheProvider.AuthCache getAuthCache() {
				return null;
			}
		};
		WDYActivity activity = Robolectric.buildActivity(WDYActivity.class).setup().get();
		IFilePicker picker = new FilePickerBuilder(cp, new ServicePermissions<>(activity.getActivityEvents()))
				.setSelectionStartMode(IFilePicker.SelectionStartMode.SINGLE_CLICK)
				.build();
		Id rootId = id(root);

		// the folder with its files and its sub folder
		picker.load(new IFilePicker.LocationSettings("SourceExplorer", rootId, null, rootId));
		idleUntil("asked", () -> shadowOf(activity).getLastRequestedPermission() != null);
		ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
		// a device refuses at once what the manifest does not declare
		assertTrue(Arrays.asList(context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions).containsAll(Arrays.asList(req.requestedPermissions)));
		shadowOf(activity).grantPermissions(req.requestedPermissions);
		activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		idleUntil("root listed", () -> files(picker).getChildCount() == 4);
		assertEquals(rootId, picker.getCurrentLocation().get());
		assertTrue(picker.currentLocationHasFiles());

		// into the sub folder, a tap picks its photo
		tap(picker, "trip");
		idleUntil("trip listed", () -> picker.getCurrentLocation().get().equals(id(new File(root, "trip"))) && files(picker).getChildCount() == 1);
		tap(picker, "c.jpg");
		idleUntil("c.jpg picked", () -> picker.getSelection().has(id(new File(root, "trip/c.jpg"))));

		// up again; the location survives a restart through its bundle
		assertTrue(picker.canGoUp());
		picker.goUp();
		idleUntil("back at the root", () -> picker.getCurrentLocation().get().equals(rootId) && files(picker).getChildCount() == 4);
		IFilePicker.LocationSettings restored = new IFilePicker.LocationSettings(picker.getLocationSettings().get().asBundle());
		assertEquals(rootId, restored.getDirectory().get());
		assertEquals(rootId, restored.getRoot().get());

		// with the photo filter only photos show, and select all takes them (not the text file)
		picker.setFilterMimeType(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image));
		picker.load(restored);
		idleUntil("photos listed", () -> files(picker).getChildCount() == 2);
		picker.selectAllInCurrentLocation();
		Set<Id> expected = new HashSet<>(Set.of(id(new File(root, "a.jpg")), id(new File(root, "b.png")), id(new File(root, "trip/c.jpg"))));
		idleUntil("photos selected", () -> picker.getSelection().getSelectedFiles().equals(expected));
		assertFalse(picker.getSelection().has(id(new File(root, "notes.txt"))));

		// a second tap on a picked photo takes it back
		tap(picker, "a.jpg");
		idleUntil("a.jpg dropped", () -> !picker.getSelection().has(id(new File(root, "a.jpg"))));
	}
}
