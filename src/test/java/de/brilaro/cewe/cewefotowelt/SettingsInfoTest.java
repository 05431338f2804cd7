/*
 * Drives one launched app through the side menu's info page and its settings page, checking both
 * layout and stored state. Each step waits with AppStart.runUntil, which runs the app until its
 * condition holds, and finds views by class or by text in the activity's window. The private
 * sideMenu opens the drawer through the toolbar's button and taps an entry by its string, and
 * hasText searches the view tree for a substring. The order matters: the privacy tab is reached
 * from the info page, and the settings only after going back up to the start screen.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import de.brilaro.cewe.applib.core.MapActivity;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.analytics.AnalyticsDelegateList;
import de.brilaro.cewe.applib.core.analytics.AnalyticsFireBase;
import de.brilaro.cewe.applib.core.maic.service.MaicService;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.SharedPreferencesConfig;
import de.brilaro.cewe.applib.core.ui.task.appsettings.UIS_AppSettings;
import de.brilaro.cewe.applib.core.ui.task.info.UIS_Info;
import de.brilaro.cewe.applib.core.ui.task.info.ViewPartner;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;

/**
 * The side menu's info shows the version, the partner and the terms; its privacy page's
 * statistics box switches tracking off (stored, and the analytics drop their tracking backends); the
 * settings store the home address picked on the map, and delete it.
 */
public class SettingsInfoTest extends AppStart {

	@Test
	public void infoPagesTrackingOptOutAndHomeAddress() throws Exception {
		// Prepares the app as after its setup, so the launch lands on the start screen and not on
		// the partner choice of a first start.
		RunningApp.setUp(AppStart.sXtci);
		UIController ui = AppStart.launch();
		assertTrue("no start screen", AppStart.runUntil(() -> ui.getCurrentUIS() instanceof UIS_MainStart));
		// Kept for all later searches; the info and settings states are searched in this same
		// activity window.
		View decor = ui.getActivity().getWindow().getDecorView();

		sideMenu(ui, R.string.nav_info);
		assertTrue(AppStart.runUntil(() -> ui.getCurrentUIS() instanceof UIS_Info));
		// hasText matches a substring, so the version line may carry more text than "version" and
		// the name.
		assertTrue(hasText(decor, "version " + BuildConfig.VERSION_NAME));
		// the partner shows by its logo or its name
		ViewPartner partner = AppStart.findView(ui, ViewPartner.class);
		ImageButton logo = AppStart.findView(partner, ImageButton.class);
		// Polls, as either outcome may settle only after the page first shows: a logo drawable
		// set, or the button gone.
		assertTrue(AppStart.runUntil(() -> logo.getDrawable() != null || logo.getVisibility() == View.GONE));

		// the tabs show whole; the selected one is told apart, not disabled
		View terms = AppStart.findText(decor, ui.getContext().getString(R.string.tabs_agb));
		int[] at = new int[2];
		terms.getLocationInWindow(at);
		// The label's left edge and right edge must both lie inside the window's width; for
		// example, at x 600 with width 200 in a window 720 wide, the tab is cut and the test
		// fails.
		assertTrue("terms tab cut", at[0] >= 0 && at[0] + terms.getWidth() <= decor.getWidth());
		// Searched under the terms label's grandparent, the row that holds the tabs, so the match
		// is the info tab and not another view elsewhere in the window with the same text.
		View infoTab = AppStart.findText((View) terms.getParent().getParent(), ui.getContext().getString(R.string.nav_info));
		assertTrue("info tab not shown as selected", infoTab.isEnabled() && infoTab.isSelected() && !terms.isSelected());
		AppStart.click(decor, ui.getContext().getString(R.string.tabs_agb));
		// The terms text comes from the server stubs, so the page counts as shown once that
		// sentence appears.
		assertTrue("no terms", AppStart.runUntil(() -> hasText(decor, "These terms apply")));

		AppStart.click(decor, ui.getContext().getString(R.string.tabs_privacy_policy));
		// Takes the first CheckBox findView meets as the statistics box.
		CheckBox statistics = AppStart.findView(ui, CheckBox.class);
		assertTrue(statistics.isChecked());
		statistics.performClick();
		// A fresh configuration reader over the shared preferences shows the choice was stored,
		// not only ticked in the view.
		assertFalse(new CWMConfiguration.CWCConfigPhotoworld(ui.getContext(), SharedPreferencesConfig.getInstance()).getTrackingEnabled());
		// The cast relies on the analytics module handing out a delegate list; after the opt-out
		// it must no longer hold the Firebase delegate.
		AnalyticsDelegateList analytics = (AnalyticsDelegateList) ui.getCEWE().getModule(CWMAnalytics.class).getAnalytics();
		assertFalse(analytics.containsAnalytics(AnalyticsFireBase.class));

		// up goes back to the start screen, whose side menu holds the settings
		AppStart.findView(AppStart.findView(ui, Toolbar.class), ImageButton.class).performClick();
		assertTrue(AppStart.runUntil(() -> ui.getCurrentUIS() instanceof UIS_MainStart));
		sideMenu(ui, R.string.app_settings_uis_title);
		// Waits for the text as well as the state, since the address row fills in after the state
		// switches.
		assertTrue(AppStart.runUntil(() -> ui.getCurrentUIS() instanceof UIS_AppSettings && AppStart.findText(decor, ui.getContext().getString(R.string.app_settings_home_address_set)) != null));
		// each heading stands above its content
		View heading = AppStart.findText(decor, ui.getContext().getString(R.string.app_settings_home_address_title));
		// Compares the tops of the two views, so a heading laid out below its buttons fails.
		assertTrue("home address heading below its buttons", heading.getTop() < AppStart.findText(decor, "Choose address").getTop());
		View push = AppStart.findText(decor, ui.getContext().getString(R.string.push_notification_title));
		// The checkbox is looked up within the heading's parent, so it is the notifications
		// section's own row.
		assertTrue("notifications heading below its rows", push.getTop() < ((View) push.getParent()).findViewById(R.id.order_status_checkbox).getTop());
		// without one, its button chooses one
		AppStart.click(decor, "Choose address");
		// Robolectric does not run the map activity; it only records the start for a result, which
		// the test takes and answers itself.
		ShadowActivity activity = shadowOf(ui.getActivity());
		assertTrue(AppStart.runUntil(() -> activity.peekNextStartedActivityForResult() != null));
		ShadowActivity.IntentForResult map = activity.getNextStartedActivityForResult();
		assertEquals(MapActivity.class.getName(), map.intent.getComponent().getClassName());
		// The result intent is built by MapActivity.createIntent, with the name and the
		// coordinates the settings then store.
		activity.receiveResult(map.intent, Activity.RESULT_OK, MapActivity.createIntent(ui.getContext(), "Hamburg", new LatLng(53.55, 9.99)));
		assertTrue(AppStart.runUntil(() -> AppStart.findText(decor, "Hamburg") != null));
		// with an address its button changes it
		assertTrue(AppStart.runUntil(() -> AppStart.findText(decor, "Change address") != null));
		// Read off the main thread to check the name reached the stored home location, not only
		// the screen.
		assertEquals("Hamburg", RunningApp.offMain(() -> MaicService.getInstance(ui.getContext()).getHomeLocationName()));
		// After the delete button the page falls back to the text for no chosen address.
		AppStart.click(decor, ui.getContext().getString(R.string.menu_delete));
		assertTrue(AppStart.runUntil(() -> AppStart.findText(decor, ui.getContext().getString(R.string.app_settings_home_address_no_address_choosen)) != null));
	}

	/**
	 * The toolbar's first ImageButton is taken as the button that opens the drawer; the entry is
	 * then tapped by its string.
	 */
	private static void sideMenu(UIController ui, int item) {
		Toolbar toolbar = AppStart.findView(ui, Toolbar.class);
		AppStart.findView(toolbar, ImageButton.class).performClick();
		AppStart.click(ui.getActivity().getWindow().getDecorView(), ui.getContext().getString(item));
	}

	/**
	 * Depth-first over the whole tree, returning at the first TextView whose text contains the
	 * part.
	 */
	private static boolean hasText(View v, String part) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return true;
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			if (hasText(((android.view.ViewGroup) v).getChildAt(i), part)) return true;
		}
		return false;
	}
}
