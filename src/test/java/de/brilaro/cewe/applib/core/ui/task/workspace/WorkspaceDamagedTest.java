package de.brilaro.cewe.applib.core.ui.task.workspace;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.calendar.ui.task.editor.UIS_EditorCalendar;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.calendar.CWProjectCalendar;
import de.brilaro.cewe.calendar.CalendariumSettings;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import std.datasource.DS;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.Id;

/**
 * A project whose type entry, and one whose articles entry, can no longer be read are listed under
 * the damaged-projects filter; each one's repair rebuilds it from its saved states into a new,
 * healthy project, which shows in its category and opens in its editor once the damaged one is
 * deleted and the emptied filter is gone.
 */
public class WorkspaceDamagedTest extends AppStart {

	private static final String[] NAMES = {"Summer", "Winter"};

	private static List<ViewProjectLocal> tiles(UIController<?> ui, String name) {
		return WorkspaceProjectJobsTest.tiles(ui.getActivity().getWindow().getDecorView(), name, new ArrayList<>());
	}

	/** Taps the filter icon and the popup's entry of that text. */
	private static void filter(UIController<?> ui, String entry) throws InterruptedException {
		assertTrue("filter offered", AppStart.runUntil(() -> AppStart.findView(ui.getActivity().getWindow().getDecorView(), ViewProjectsWithoutTabs.class) != null && ui.getActivity().findViewById(R.id.action_filter) != null && ui.getActivity().findViewById(R.id.action_filter).isShown()));
		ui.getActivity().findViewById(R.id.action_filter).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AppStart.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), entry);
	}

	/** Taps the project's only tile and, in its details, the option. */
	private static void option(UIController<?> ui, String name, int option) throws InterruptedException {
		assertTrue(name + " listed", AppStart.runUntil(() -> tiles(ui, name).size() == 1));
		tiles(ui, name).get(0).performClick();
		String text = ui.getActivity().getString(option);
		View details = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(text + " offered", AppStart.runUntil(() -> AppStart.findText(details, text) != null && AppStart.findText(details, text).isShown()));
		AppStart.click(details, text);
	}

	@Test
	public void damagedProjectsAreListedAndRepaired() throws Exception {
		RunningApp.setUp(AppStart.sXtci);
		de.brilaro.cewe.cewefotowelt.ui.UIController ui = AppStart.launch();
		assertTrue(AppStart.runUntil(() -> ui.getCurrentUIS() instanceof UIS_MainStart));
		RunningApp.offMain(() -> {
			CWWorkspace ws = AbsApplicationCewe.getWorkspace(ui.getActivity());
			for (String name : NAMES) {
				CWProjectCalendar prj = ws.create(CWProjectCalendar.class, name, DTProjectStatus.ProjectStatus.Normal).get();
				// in a design, as the assistant makes it
				CalendariumSettings design = new CalendariumSettings();
				design.setDesignElementId("1001");
				prj.initEmpty(2001, name, name, design);
				File folder = DS.get(ws.getIndex().get(), Id.create(ws.getIndex().get().getId(), prj.getId())).get().get(DTLocalFile.class, null);
				// the type of the one, the articles of the other: a compressed index value whose data is lost
				File meta = new File(folder, "branches/master/meta");
				Files.write(new File(meta, name.equals("Summer") ? "type" : "articles").toPath(), new byte[]{0x1f, (byte) 0x8b, 8, 0, 1, 2, 3});
				ws.updateIndex(prj.getId()).get();
			}
			return null;
		});
		// as the side menu's projects entry
		UIStates.setGoingForward(ui, UIController.class, ServiceProjects.class, UIS_Workspace::new);
		filter(ui, ui.getActivity().getString(R.string.pm_filter_damaged_projects, "2"));
		assertTrue("damaged listed", AppStart.runUntil(() -> tiles(ui, "Summer").size() == 1 && tiles(ui, "Winter").size() == 1));
		AppStart.writeScreenshot(ui, new File("target/damaged-filtered.png"));

		String repaired = ui.getActivity().getString(R.string.editor_msg_project_repaired);
		for (String name : NAMES) {
			option(ui, name, R.string.pm_damaged_repair);
			assertTrue(name + " repaired", AppStart.runUntil(() -> AppStart.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), repaired) != null));
			option(ui, name, R.string.editor_contextmenu_delete);
			AppStart.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ui.getActivity().getString(de.brilaro.android.core.R.string.yes));
		}
		// the emptied damaged filter is gone; the repaired projects show in their category
		assertTrue("filter gone", AppStart.runUntil(() -> tiles(ui, "Summer").size() == 1 && tiles(ui, "Winter").size() == 1));
		AppStart.writeScreenshot(ui, new File("target/damaged-repaired.png"));
		filter(ui, ViewWorkspace.getProjectTypeName(ui.getActivity(), ProjectType.CALENDAR) + " (2)");
		option(ui, "Summer", R.string.open);
		assertTrue("opened", AppStart.runUntil(() -> ui.getCurrentUIS() instanceof UIS_EditorCalendar));
	}
}
