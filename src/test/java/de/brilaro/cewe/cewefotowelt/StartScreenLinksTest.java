/*
 * One test runs three phases in order on a single launched app. A store version one above the
 * installed versionCode is published to the version stub before launch, and the test waits for a
 * dialog with the update message, then dismisses all shown dialogs. Next, a link built from the
 * app's scheme and the id of a calendar article is delivered as a new intent to the running
 * activity. Last, back presses go through the activity's back dispatcher, checked by the toast and
 * by whether the activity is finishing.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.brilaro.cewe.applib.calendar.ui.task.overview.UIS_CalendarOverview;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.resources.ArticleCategory;

/**
 * With a newer version in the store the start screen prompts for the update; a link of the app's
 * scheme to a calendar article opens a new calendar of it in the overview; back goes to the start
 * screen, where a second back in a row leaves the app.
 */
public class StartScreenLinksTest extends AppStart {

	@Test
	public void updatePromptCalendarLinkAndDoubleBackExit() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		RunningApp.setUp(AppStart.sXtci);
		// For example, with an installed versionCode of 12 the store stub announces 13.
		AppStart.sVersions.publish(app.getPackageName(), app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode + 1);
		UIController ui = AppStart.launch();
		assertTrue("no start screen", AppStart.runUntil(() -> ui.getCurrentUIS() instanceof UIS_MainStart));
		String update = app.getString(R.string.updater_msg);
		assertTrue("no update prompt", AppStart.runUntil(() -> ShadowDialog.getShownDialogs().stream()
				.anyMatch(d -> d.isShowing() && AppStart.findText(d.getWindow().getDecorView(), update) != null)));
		// Every shown dialog is dismissed so the prompt does not stay over the screens of the
		// later steps.
		ShadowDialog.getShownDialogs().forEach(Dialog::dismiss);

		// The calendar overview is switched on in the configuration before the link arrives.
		RunningApp.offMain(() -> {
			AbsApplicationCewe.getMConfiguration(app).getPhotoworldConfiguration().setCalendarOverviewEnabled(true);
			return null;
		});
		// Takes the first article that matches all four categories; with none, get(0) throws.
		int calendar = RunningApp.offMain(() -> AbsApplicationCewe.getCeweResources(app).getArticleProvider()
				.getArticlesByCategories(ArticleCategory.WallCalendar, ArticleCategory.SizeA4, ArticleCategory.Portrait, ArticleCategory.FotoPaperPrint).get(0));
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.app_uri_scheme) + "://open?article=" + calendar));
		new Instrumentation().callActivityOnNewIntent(ui.getActivity(), link);
		assertTrue("no calendar overview", AppStart.runUntil(() -> ui.getCurrentUIS() instanceof UIS_CalendarOverview));
		RecyclerView months = AppStart.findView(ui, RecyclerView.class);
		// Waits for the adapter to report exactly 13 items and for more than one of them to be
		// laid out.
		assertTrue("no months", AppStart.runUntil(() -> months.getAdapter() != null && months.getAdapter().getItemCount() == 13 && months.getChildCount() > 1));

		ui.getActivity().getOnBackPressedDispatcher().onBackPressed();
		assertTrue(AppStart.runUntil(() -> ui.getCurrentUIS() instanceof UIS_MainStart));
		// The first back on the start screen only shows the note and keeps the activity running.
		ui.getActivity().getOnBackPressedDispatcher().onBackPressed();
		assertEquals(app.getString(R.string.note_press_again_to_leave_app), ShadowToast.getTextOfLatestToast());
		assertFalse(ui.getActivity().isFinishing());
		ui.getActivity().getOnBackPressedDispatcher().onBackPressed();
		assertTrue(ui.getActivity().isFinishing());
	}
}
