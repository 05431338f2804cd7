package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import de.brilaro.cewe.applib.card.ui.task.editor.UIS_EditorCard;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.cheats.ActivityAppLinkCheat;
import de.brilaro.cewe.applib.core.maic.config.MaicOverrideConfig;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.SharedPreferencesConfig;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.ui.task.styleselection.StyleSelectionPreviewView;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.debug.UIS_Development;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.design_chooser.UIS_StyleSelectionCard;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.core.json.JSONObject;
import std.datasource.abstractions.dao.DTId;

/**
 * In development mode the app starts to the developer screen, whose buttons lead to their
 * screens; a crash's report reaches the support tickets after the next start; a cheat code
 * link, once the user agrees, switches its cheat on.
 */
public class DeveloperScreenTest extends AppStart {

	@Test
	public void developmentModeShowsTheDeveloperScreenAndACheatLinkApplies() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		RunningApp.setUp(AppStart.sXtci);
		new CWMConfiguration.CWCConfigPhotoworld(app, SharedPreferencesConfig.getInstance()).setDevelopmentMode(true);
		// its buttons, each from a start: the test calendar (9286), the test card (7235), the cart
		String[][] buttons = {{"Kalendar", "UIS_EditorCalendar"}, {"Create new greeting card", "UIS_EditorCard"}, {"Cart", UIS_Shoppingcart.class.getSimpleName()}};
		for (String[] button : buttons) {
			UIController ui = AppStart.launch();
			assertTrue("no developer screen", AppStart.runUntil(() -> ui.getCurrentUIS() instanceof UIS_Development));
			AppStart.click(ui.getActivity().getWindow().getDecorView(), button[0]);
			assertTrue(button[0], AppStart.runUntil(() -> ui.getCurrentUIS().getClass().getSimpleName().equals(button[1])));
		}
		// the card design chooser lists its category's design (no crash dialog); the design picked, Next
		// makes the card through the developer screen's provider and opens it in the card editor
		UIController dev = AppStart.launch();
		assertTrue(AppStart.runUntil(() -> dev.getCurrentUIS() instanceof UIS_Development));
		AppStart.click(dev.getActivity().getWindow().getDecorView(), "Go to card design chooser");
		StyleSelectionPreviewView design = ProductFlow.designCell(dev);
		assertTrue(dev.getCurrentUIS() instanceof UIS_StyleSelectionCard);
		String error = app.getString(R.string.libwdy1_CrashHandler_exception_occured);
		assertTrue("crash dialog", ShadowDialog.getShownDialogs().stream().noneMatch(d -> AppStart.findText(d.getWindow().getDecorView(), error) != null));
		assertEquals("5012", design.getCurrentStyle().get(DTId.class).get().getLastSegment());
		design.performClick();
		AppStart.findView(dev, ViewButtonNavigationBottomBar.class).findViewById(de.brilaro.cewe.applib.core.R.id.next_button).performClick();
		UIS_EditorCard<?> editor = ProductFlow.untilFound(dev, "card editor", () -> dev.getCurrentUIS() instanceof UIS_EditorCard ? (UIS_EditorCard<?>) dev.getCurrentUIS() : null);
		assertEquals("5012", RunningApp.offMain(() -> editor.getCardEditor().getDocument().getDesignElementId()));
		// the design's layout: its front's picture and photo area
		assertEquals(AreaType.SVG, RunningApp.offMain(() -> editor.getCardEditor().getDocument().getGroup(GroupId.Page0).getSubGroup(SubGroupId.NOUSER_1).getSortedAreas().get(0).getType()));
		assertEquals(AreaType.Image, RunningApp.offMain(() -> editor.getCardEditor().getDocument().getGroup(GroupId.Page0).getSubGroup(SubGroupId.USER_5).getSortedAreas().get(0).getType()));
		// Back (after the editor's own Backs: its open list, then its note that one more leaves it) goes
		// to the start screen, as the card editor sends it
		ProductFlow.leaveEditor(dev);
		ProductFlow.until(dev, "start screen after Back", () -> dev.getCurrentUIS() instanceof UIS_MainStart);

		// A crash is written down; after the next start the crash dialog's report carries it to the
		// support-ticket stand-in, every collector's files complete
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("crashed");
		});
		crash.start();
		crash.join();
		File crashes = new File(app.getFilesDir(), "crashes");
		assertTrue(crashes.list().length > 0);
		UIController ui = AppStart.launch();
		assertTrue(AppStart.runUntil(() -> ui.getCurrentUIS() instanceof UIS_Development));
		AppStart.click(ui.getActivity().getWindow().getDecorView(), "Crash in Future");
		String send = app.getString(R.string.libwdy1_btn_send);
		assertTrue(AppStart.runUntil(() -> ShadowDialog.getLatestDialog() != null && AppStart.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), send) != null));
		AppStart.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), send);
		String sent = app.getString(R.string.libwdy1_CrashHandler_sendSuccesful_trackingNumber, "T000001");
		assertTrue("not sent", AppStart.runUntil(() -> AppStart.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), sent) != null));
		// both reports went (the sent ones are deleted)
		assertEquals(0, crashes.list().length);
		assertTrue(AppStart.sSupport.getTicket("T000001").named("collector_failure.txt").isEmpty());
		// each incident's trace apart: the thread's crash and the future's
		Set<String> thrown = new HashSet<>();
		for (byte[] b : AppStart.sSupport.getTicket("T000001").named("throwable.json")) thrown.add(new JSONObject(new String(b, StandardCharsets.UTF_8)).getString("msg"));
		assertTrue(thrown.contains("java.lang.IllegalStateException: crashed"));
		assertEquals(2, thrown.size());

		// a handled failure reported through crashOnce offers its report, once per tag
		String report = app.getString(R.string.libwdy1_CrashHandler_yourReport);
		long offered = ShadowDialog.getShownDialogs().stream().filter(d -> AppStart.findText(d.getWindow().getDecorView(), report) != null).count();
		AbsApplicationCewe.crashOnce(ui.getActivity(), "TEST_FAILURE", new IllegalStateException("handled"));
		AbsApplicationCewe.crashOnce(ui.getActivity(), "TEST_FAILURE", new IllegalStateException("handled"));
		assertTrue("no report offered", AppStart.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() && AppStart.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), report) != null));
		AppStart.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), send);
		String sent2 = app.getString(R.string.libwdy1_CrashHandler_sendSuccesful_trackingNumber, "T000002");
		assertTrue("not sent", AppStart.runUntil(() -> AppStart.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), sent2) != null));
		assertEquals(offered + 1, ShadowDialog.getShownDialogs().stream().filter(d -> AppStart.findText(d.getWindow().getDecorView(), report) != null).count());

		// a cheat link, tapped in a browser, reaches the cheat's activity
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.app_uri_scheme) + "://cheat/maic.override")).addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo target = app.getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
		assertEquals(ActivityAppLinkCheat.class.getName(), target == null ? null : target.activityInfo.name);
		Robolectric.buildActivity(ActivityAppLinkCheat.class, link).setup();
		String ok = app.getString(R.string.button_ok);
		// it says what OK does: photo events off
		assertTrue("no question", AppStart.runUntil(() -> ShadowDialog.getLatestDialog() != null
			&& AppStart.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ok) != null
			&& AppStart.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Photo events off") != null));
		AppStart.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ok);
		assertTrue("cheat not applied", RunningApp.offMain(() -> {
			for (int i = 0; i < 500 && !MaicOverrideConfig.getInstance(app).getOverride(); i++) Thread.sleep(20);
			return MaicOverrideConfig.getInstance(app).getOverride();
		}));
	}
}
