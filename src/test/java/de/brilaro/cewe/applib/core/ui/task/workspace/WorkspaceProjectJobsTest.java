/*
 * Drives one long scenario on the running app: projects are seeded through the workspace off the
 * main thread, then reached only through the UI by walking the window's view tree for tiles of a
 * given display name. tiles is the shared finder, and details builds on it: it waits until exactly
 * one tile of the title shows, taps it and returns the latest dialog's decor view, which the later
 * steps search for their buttons. The steps depend on their order: the restore must have run
 * before the loop looks for a Summer tile, and the export must have produced the archive before it
 * is copied into the import folder. The import is only checked after leaving to the start screen
 * and entering the workspace state anew.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.calendar.CWProjectCalendar;
import de.brilaro.cewe.calendar.CalendariumSettings;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ProductFlow;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.postcard.CWProjectPostcard;
import de.brilaro.cewe.poster.CWProjectPoster;
import de.brilaro.cewe.prints.CWProjectXTCIPrints;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import std.datasource.abstractions.dao.DTDisplayName;

/**
 * A project's details show from its tile; a project saved twice is restored there to its earlier save; each product
 * opened there goes Back to My projects; exported there and dropped into the import folder it comes back as a second
 * project.
 */
public class WorkspaceProjectJobsTest extends AppStart {

	/** The shown project tiles of the title. */
	static List<ViewProjectLocal> tiles(View v, String title, List<ViewProjectLocal> into) {
		// Only shown tiles count, so a tile that is hidden or under a hidden parent is skipped; a
		// tile without a display name reads as "" and so never matches a non-empty title.
		if (v instanceof ViewProjectLocal && v.isShown() && title.equals(((ViewProjectLocal) v).getModel().getDTO().get(DTDisplayName.class, ""))) {
			into.add((ViewProjectLocal) v);
		}
		// The instanceof test in the loop condition ends the loop at once for leaf views, so the
		// search visits every view depth-first and adds each match to the caller's list.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			tiles(((ViewGroup) v).getChildAt(i), title, into);
		}
		return into;
	}

	/**
	 * Builds the calendar on a background thread through RunningApp.offMain and returns its id,
	 * which the test later uses to load the same project for a second save.
	 */
	private static String calendar(UIController<?> ui, String name) throws Exception {
		return RunningApp.offMain(() -> {
			CWProjectCalendar prj = AbsApplicationCewe.getWorkspace(ui.getActivity()).create(CWProjectCalendar.class, name, DTProjectStatus.ProjectStatus.Normal).get();
			// in a design, as the assistant makes it
			CalendariumSettings design = new CalendariumSettings();
			design.setDesignElementId("1001");
			prj.initEmpty(2001, name, name, design);
			return prj.getId();
		});
	}

	/** The details of the only tile of that title, as a tap on the tile opens them. */
	private static View details(UIController<?> ui, String title) throws InterruptedException {
		// Fails unless exactly one tile shows, so both a missing tile and a duplicate title stop
		// the test here; the tile is looked up again after the wait because the list built inside
		// the wait is thrown away.
		assertTrue(title + " listed", AppStart.runUntil(() -> tiles(ui.getActivity().getWindow().getDecorView(), title, new ArrayList<>()).size() == 1));
		tiles(ui.getActivity().getWindow().getDecorView(), title, new ArrayList<>()).get(0).performClick();
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	@Test
	public void detailsExportAndImport() throws Exception {
		// the device's id, which every device has (Robolectric's has none)
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		// Both stub servers are set up here, unlike the damaged-projects test, which only sets up
		// the first.
		RunningApp.setUp(AppStart.sXtci, AppStart.sPortal);
		de.brilaro.cewe.cewefotowelt.ui.UIController ui = AppStart.launch();
		assertTrue(AppStart.runUntil(() -> ui.getCurrentUIS() instanceof UIS_MainStart));
		// The project folder is read once here and later serves as the parent of the import
		// folder.
		File projects = RunningApp.offMain(() -> AbsApplicationCewe.getMConfiguration(ui.getActivity()).getPhotoworldConfiguration().getProjectFolder());
		String id = calendar(ui, "Summer");
		// saved once more (as the editor saves), under another name
		RunningApp.offMain(() -> AbsApplicationCewe.getWorkspace(ui.getActivity()).load(CWProjectCalendar.class, id).get()
				.save(CWProject.SafeKind.User, tx -> Scrapers.writeProjectName(tx, "Winter")).get());
		// the other products opened from My projects
		RunningApp.offMain(() -> {
			// Each product is created and initialised on the same background call; only the prints
			// project gets an extra user save that writes its name, and that save's result is the
			// lambda's return value.
			CWWorkspace ws = AbsApplicationCewe.getWorkspace(ui.getActivity());
			ws.create(CWProjectPoster.class, "Poster", DTProjectStatus.ProjectStatus.Normal).get().initEmpty(4001, "Poster", UtilWDYPPM.Orientation.DEFAULT);
			ws.create(CWProjectPostcard.class, "Postcard", DTProjectStatus.ProjectStatus.Normal).get().initEmpty(5101, "Postcard", null, null);
			ws.create(CWProjectBook.class, "Book", DTProjectStatus.ProjectStatus.Normal).get().initEmpty(1001, "Book", "Book", 26, null);
			CWProjectXTCIPrints prints = ws.create(CWProjectXTCIPrints.class, "Prints", DTProjectStatus.ProjectStatus.Normal).get();
			prints.initEmpty("Prints", Collections.emptyList(), "3001");
			return prints.save(CWProject.SafeKind.User, tx -> Scrapers.writeProjectName(tx, "Prints")).get();
		});
		// the side menu's My projects
		AppStart.findView(AppStart.findView(ui, Toolbar.class), ImageButton.class).performClick();
		// Follows the toolbar's first ImageButton, which the earlier comment calls the side menu,
		// and taps the entry with the nav_open text.
		ProductFlow.tap(ui, ui.getActivity().getString(R.string.nav_open));

		// the details offer to restore the earlier save, which brings the project back to it
		View winter = details(ui, "Winter");
		String restore = ui.getActivity().getString(R.string.pm_action_restore);
		assertTrue("restore offered", AppStart.runUntil(() -> AppStart.findText(winter, restore) != null && AppStart.findText(winter, restore).isShown()));
		AppStart.click(winter, restore);
		// The cast to AlertDialog gives access to its positive button; the first entry of the
		// dialog's list is checked, which is the save the test expects to come back.
		AlertDialog saves = (AlertDialog) ShadowDialog.getLatestDialog();
		AppStart.findView(saves.getWindow().getDecorView(), ListView.class).setItemChecked(0, true);
		saves.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// each product opened there (its details' Open) goes Back to My projects
		String open = ui.getActivity().getString(R.string.open);
		// Summer is opened first, and details(ui, "Summer") only finds a tile if the restore gave
		// the project back its earlier name instead of Winter.
		for (String name : new String[] {"Summer", "Poster", "Postcard", "Book", "Prints"}) {
			View product = details(ui, name);
			assertTrue(name + " open offered", AppStart.runUntil(() -> AppStart.findText(product, open) != null && AppStart.findText(product, open).isShown()));
			AppStart.click(product, open);
			// Waits for any state other than the workspace, then keeps that state so the failure
			// message after Back can name it.
			assertTrue(name + " opened", AppStart.runUntil(() -> !(ui.getCurrentUIS() instanceof UIS_Workspace)));
			AbsUserInterfaceState<?> opened = ui.getCurrentUIS();
			// an editor's Back first closes its Photos bar, then says that one more leaves it
			if (opened instanceof UIS_Editor) ProductFlow.leaveEditor(ui);
			else ui.getActivity().onBackPressed();
			ProductFlow.until(ui, "My projects after Back from " + opened, () -> ui.getCurrentUIS() instanceof UIS_Workspace);
		}
		// The details must show both the project's name and the localised type name the workspace
		// uses for calendars.
		View details = details(ui, "Summer");
		String type = ViewWorkspace.getProjectTypeName(ui.getActivity(), de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType.CALENDAR);
		assertTrue("details show", AppStart.runUntil(() -> AppStart.findText(details, "Summer") != null && AppStart.findText(details, type) != null));
		AppStart.click(details, ui.getActivity().getString(R.string.pm_action_export));
		AppStart.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ui.getActivity().getString(R.string.view_dirchooser_select));
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File archive = new File(downloads, "Summer.cwx");
		// Passes only once the archive has content and the downloads folder holds exactly one
		// entry, so a second file there would keep it failing.
		assertTrue("exported", AppStart.runUntil(() -> archive.length() > 0 && downloads.list().length == 1));

		// Files.copy throws if the target already exists or its parent folder is missing, so this
		// needs an import folder that holds no Summer.cwx yet.
		Files.copy(archive.toPath(), new File(projects, "import/Summer.cwx").toPath());
		ui.getActivity().onBackPressed();
		assertTrue(AppStart.runUntil(() -> ui.getCurrentUIS() instanceof UIS_MainStart));
		// Enters the workspace state again, as the side menu's projects entry does.
		UIStates.setGoingForward(ui, UIController.class, ServiceProjects.class, UIS_Workspace::new);
		// Two Summer tiles are expected: the restored original and the imported copy of its
		// archive.
		assertTrue("imported", AppStart.runUntil(() -> tiles(ui.getActivity().getWindow().getDecorView(), "Summer", new ArrayList<>()).size() == 2));
	}
}
