/*
 * Runs directly under Robolectric with a paused main looper, so each step advances the looper
 * itself through idle or idleFor instead of going through the shared start helpers. Stub servers
 * start once for the class and close after it, and a system property points the online assets at
 * the second stub. The test builds the activity, waits for the UIController service and seeds a
 * calendar off the main thread. It then enters the workspace state and drives the tile menus,
 * checking each step with idleUntil against the set of shown tile titles.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.ApplicationCeweFotowelt;
import de.brilaro.cewe.calendar.CWProjectCalendar;
import de.brilaro.cewe.calendar.CalendariumSettings;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.stubs.onlineassets.OnlineAssetsServer;
import std.datasource.abstractions.dao.DTDisplayName;
import std.services.Services;
import xtci.XTCIServer;

/**
 * The projects screen as the side menu opens it lists the local projects; its tile menu
 * duplicates, renames and deletes them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationCeweFotowelt.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WorkspaceScreenTest {
	/**
	 * Static so one stub instance serves the whole class; set in startServers and closed in
	 * stopServers.
	 */
	private static XTCIServer sXtci;
	private static OnlineAssetsServer sAssets;

	@BeforeClass
	public static void startServers() throws Exception {
		sXtci = XTCIServer.start(new File("stubs/xtci/files"));
		sAssets = OnlineAssetsServer.start(Files.createTempDirectory("assets").toFile());
		// The property is set only after the server has started, so it can carry the server's
		// actual URL.
		System.setProperty("onlineassets.url", sAssets.getUrl());
	}

	@AfterClass
	public static void stopServers() {
		sXtci.close();
		sAssets.close();
	}

	/**
	 * Set by the test once the activity is built; titles and menu read it, so they only work after
	 * that point.
	 */
	private Activity mActivity;

	/**
	 * Polls for up to 60000 ms of wall time: each round runs 50 ms of main-looper time, then
	 * sleeps 10 ms so background threads can progress. The final assert checks the condition once
	 * more, so a condition met at the deadline still passes and a missed one fails with the given
	 * text.
	 */
	private static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		assertTrue(what, condition.getAsBoolean());
	}

	/**
	 * Same depth-first walk as the tile finder, but for any view type; only shown views are added.
	 */
	private static <T extends View> List<T> views(View v, Class<T> type, List<T> into) {
		if (type.isInstance(v) && v.isShown()) {
			into.add(type.cast(v));
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			views(((ViewGroup) v).getChildAt(i), type, into);
		}
		return into;
	}

	/**
	 * A TreeSet sorts the titles and merges equal ones, so two tiles named Summer count once and
	 * equality checks ignore tile order.
	 */
	private TreeSet<String> titles() {
		TreeSet<String> titles = new TreeSet<>();
		for (ViewProjectLocal tile : views(mActivity.getWindow().getDecorView(), ViewProjectLocal.class, new ArrayList<>())) {
			titles.add(tile.getModel().getDTO().get(DTDisplayName.class, ""));
		}
		return titles;
	}

	/** Opens the tile's menu (its last child) and picks the entry of that text. */
	private void menu(String title, int entry) throws Exception {
		// The first tile of that title whose menu holds the entry wins; if a tile matches but its
		// menu lacks the entry, the search goes on to the other tiles.
		for (ViewProjectLocal tile : views(mActivity.getWindow().getDecorView(), ViewProjectLocal.class, new ArrayList<>())) {
			if (title.equals(tile.getModel().getDTO().get(DTDisplayName.class, ""))) {
				tile.getChildAt(tile.getChildCount() - 1).performClick();
				PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
				for (int i = 0; i < popup.getMenu().size(); i++) {
					MenuItem item = popup.getMenu().getItem(i);
					if (mActivity.getString(entry).contentEquals(item.getTitle())) {
						// as a tap on the entry
						item.getClass().getMethod("invoke").invoke(item);
						// Runs whatever the menu entry posted to the main looper before the caller
						// checks the result.
						shadowOf(Looper.getMainLooper()).idle();
						return;
					}
				}
			}
		}
		// Also reached when a tile of the title exists but no entry of its menu has the given
		// text.
		throw new AssertionError("no tile " + title);
	}

	private static void clickInDialog(CharSequence text) {
		for (Button b : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, new ArrayList<>())) {
			// Matches on the button's text, compared as characters, so a styled button label still
			// matches the plain string.
			if (text.toString().contentEquals(b.getText())) {
				b.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	@Test
	public void listsDuplicatesRenamesAndDeletesLocalProjects() throws Exception {
		RunningApp.setUp(sXtci);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// setup takes the activity through create, start and resume before the test reads it.
		mActivity = Robolectric.buildActivity(ActivityCeweFotowelt.class).setup().get();
		AtomicReference<UIController<?>> controller = new AtomicReference<>();
		// The callback stores the controller once the service is available; idleUntil then spins
		// the looper until that has happened.
		Services.runOnce((std.services.ServiceContainerHolder) mActivity, UIController.class, controller::set);
		idleUntil("the app is up", () -> controller.get() != null);

		// a calendar, made as the product's assistant makes it
		RunningApp.offMain(() -> {
			CWProjectCalendar calendar = AbsApplicationCewe.getWorkspace(mActivity).create(CWProjectCalendar.class, "Summer", DTProjectStatus.ProjectStatus.Normal).get();
			calendar.initEmpty(2001, "Summer", "Summer", new CalendariumSettings());
			return null;
		});

		// as the side menu's projects entry
		UIStates.setGoingForward(controller.get(), UIController.class, ServiceProjects.class, UIS_Workspace::new);
		idleUntil("the project is listed", () -> titles().contains("Summer"));

		menu("Summer", R.string.duplicate_project);
		// The expected copy title is the localised prefix, one space, then the original name.
		String copy = mActivity.getString(R.string.pm_copy_of) + " Summer";
		idleUntil("the copy is listed", () -> titles().contains(copy));

		menu(copy, R.string.pm_action_rename);
		// The first shown EditText of the rename dialog gets the new name before its confirm
		// button is tapped.
		views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText("Winter");
		clickInDialog(mActivity.getText(R.string.dlg_rename_project_btn));
		// Requires exactly Summer and Winter, so the old copy title must be gone and the original
		// untouched.
		idleUntil("the copy is renamed", () -> titles().equals(new TreeSet<>(List.of("Summer", "Winter"))));

		menu("Summer", R.string.editor_contextmenu_delete);
		clickInDialog(mActivity.getText(de.brilaro.android.core.R.string.yes));
		// Only the renamed copy may remain once the original is deleted and the deletion
		// confirmed.
		idleUntil("the original is gone", () -> titles().equals(new TreeSet<>(List.of("Winter"))));
	}
}
