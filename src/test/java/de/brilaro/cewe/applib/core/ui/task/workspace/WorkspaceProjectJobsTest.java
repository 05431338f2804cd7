package de.brilaro.cewe.applib.core.ui.task.workspace;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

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
import de.brilaro.cewe.project.CWProject;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import std.datasource.abstractions.dao.DTDisplayName;

/**
 * A project's details show from its tile; a project saved twice is restored there to its earlier save; exported
 * there and dropped into the import folder it comes back as a second project.
 */
public class WorkspaceProjectJobsTest extends AppStart {

	/** The shown project tiles of the title. */
	static List<ViewProjectLocal> tiles(View v, String title, List<ViewProjectLocal> into) {
		if (v instanceof ViewProjectLocal && v.isShown() && title.equals(((ViewProjectLocal) v).getModel().getDTO().get(DTDisplayName.class, ""))) {
			into.add((ViewProjectLocal) v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			tiles(((ViewGroup) v).getChildAt(i), title, into);
		}
		return into;
	}

	private static String calendar(UIController<?> ui, String name) throws Exception {
		return RunningApp.offMain(() -> {
			CWProjectCalendar prj = AbsApplicationCewe.getWorkspace(ui.getActivity()).create(CWProjectCalendar.class, name, DTProjectStatus.ProjectStatus.Normal).get();
			prj.initEmpty(2001, name, name, new CalendariumSettings());
			return prj.getId();
		});
	}

	/** The details of the only tile of that title, as a tap on the tile opens them. */
	private static View details(UIController<?> ui, String title) throws InterruptedException {
		assertTrue(title + " listed", AppStart.runUntil(() -> tiles(ui.getActivity().getWindow().getDecorView(), title, new ArrayList<>()).size() == 1));
		tiles(ui.getActivity().getWindow().getDecorView(), title, new ArrayList<>()).get(0).performClick();
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	@Test
	public void detailsExportAndImport() throws Exception {
		// the device's id, which every device has (Robolectric's has none)
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		RunningApp.setUp(AppStart.sXtci);
		de.brilaro.cewe.cewefotowelt.ui.UIController ui = AppStart.launch();
		assertTrue(AppStart.runUntil(() -> ui.getCurrentUIS() instanceof UIS_MainStart));
		File projects = RunningApp.offMain(() -> AbsApplicationCewe.getMConfiguration(ui.getActivity()).getPhotoworldConfiguration().getProjectFolder());
		String id = calendar(ui, "Summer");
		// saved once more (as the editor saves), under another name
		RunningApp.offMain(() -> AbsApplicationCewe.getWorkspace(ui.getActivity()).load(CWProjectCalendar.class, id).get()
				.save(CWProject.SafeKind.User, tx -> Scrapers.writeProjectName(tx, "Winter")).get());
		// as the side menu's projects entry
		UIStates.setGoingForward(ui, UIController.class, ServiceProjects.class, UIS_Workspace::new);

		// the details offer to restore the earlier save, which brings the project back to it
		View winter = details(ui, "Winter");
		String restore = ui.getActivity().getString(R.string.pm_action_restore);
		assertTrue("restore offered", AppStart.runUntil(() -> AppStart.findText(winter, restore) != null && AppStart.findText(winter, restore).isShown()));
		AppStart.click(winter, restore);
		AlertDialog saves = (AlertDialog) ShadowDialog.getLatestDialog();
		AppStart.findView(saves.getWindow().getDecorView(), ListView.class).setItemChecked(0, true);
		saves.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		View details = details(ui, "Summer");
		String type = ViewWorkspace.getProjectTypeName(ui.getActivity(), de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType.CALENDAR);
		assertTrue("details show", AppStart.runUntil(() -> AppStart.findText(details, "Summer") != null && AppStart.findText(details, type) != null));
		AppStart.click(details, ui.getActivity().getString(R.string.pm_action_export));
		AppStart.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ui.getActivity().getString(R.string.view_dirchooser_select));
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File archive = new File(downloads, "Summer.cwx");
		assertTrue("exported", AppStart.runUntil(() -> archive.length() > 0 && downloads.list().length == 1));

		Files.copy(archive.toPath(), new File(projects, "import/Summer.cwx").toPath());
		ui.getActivity().onBackPressed();
		assertTrue(AppStart.runUntil(() -> ui.getCurrentUIS() instanceof UIS_MainStart));
		UIStates.setGoingForward(ui, UIController.class, ServiceProjects.class, UIS_Workspace::new);
		assertTrue("imported", AppStart.runUntil(() -> tiles(ui.getActivity().getWindow().getDecorView(), "Summer", new ArrayList<>()).size() == 2));
	}
}
