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
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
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
 * A project whose index values can no longer be read is listed under the damaged-projects filter;
 * its repair rebuilds the readable entries into a new, healthy project.
 */
public class WorkspaceDamagedTest extends AppStart {

	@Test
	public void damagedProjectIsListedAndRepaired() throws Exception {
		RunningApp.setUp(AppStart.sXtci);
		de.brilaro.cewe.cewefotowelt.ui.UIController ui = AppStart.launch();
		assertTrue(AppStart.runUntil(() -> ui.getCurrentUIS() instanceof UIS_MainStart));
		RunningApp.offMain(() -> {
			CWWorkspace ws = AbsApplicationCewe.getWorkspace(ui.getActivity());
			CWProjectCalendar prj = ws.create(CWProjectCalendar.class, "Summer", DTProjectStatus.ProjectStatus.Normal).get();
			prj.initEmpty(2001, "Summer", "Summer", new CalendariumSettings());
			String id = prj.getId();
			File folder = DS.get(ws.getIndex().get(), Id.create(ws.getIndex().get().getId(), id)).get().get(DTLocalFile.class, null);
			// a compressed index value whose data is lost
			File type = Files.walk(folder.toPath()).filter(p -> p.endsWith("meta/type")).findFirst().get().toFile();
			Files.write(new File(type.getParentFile(), "articles").toPath(), new byte[]{0x1f, (byte) 0x8b, 8, 0, 1, 2, 3});
			return ws.updateIndex(id).get();
		});
		// as the side menu's projects entry
		UIStates.setGoingForward(ui, UIController.class, ServiceProjects.class, UIS_Workspace::new);
		assertTrue("filter offered", AppStart.runUntil(() -> AppStart.findView(ui, ViewProjectsWithoutTabs.class) != null && ui.getActivity().findViewById(R.id.action_filter) != null && ui.getActivity().findViewById(R.id.action_filter).isShown()));
		ui.getActivity().findViewById(R.id.action_filter).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		AppStart.click(popup, ui.getActivity().getString(R.string.pm_filter_damaged_projects, "1"));
		assertTrue("damaged listed", AppStart.runUntil(() -> WorkspaceProjectJobsTest.tiles(ui.getActivity().getWindow().getDecorView(), "Summer", new ArrayList<>()).size() == 1));

		WorkspaceProjectJobsTest.tiles(ui.getActivity().getWindow().getDecorView(), "Summer", new ArrayList<>()).get(0).performClick();
		String repair = ui.getActivity().getString(R.string.pm_damaged_repair);
		assertTrue("repair offered", AppStart.runUntil(() -> AppStart.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), repair) != null));
		AppStart.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), repair);
		String repaired = ui.getActivity().getString(R.string.editor_msg_project_repaired);
		assertTrue("repaired", AppStart.runUntil(() -> ShadowDialog.getLatestDialog() != null && AppStart.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), repaired) != null));
	}
}
