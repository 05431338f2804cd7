package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.modules.SharedPreferencesConfig;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateFullChoicePage;
import de.brilaro.cewe.xtci.CWCXTCIService;

/**
 * An Adjust referral link that starts the app, of partner 1 while the user has partner 2,
 * asks whether to switch to it; "No" keeps partner 2; its postcard campaign opens the start
 * screen's postcard page (the visit is an Adjust event); the link again, answered "Yes": the
 * app starts anew with partner 1.
 */
public class StartScreenReferralTest extends AppStart {

	@Test
	public void referralLinkAsksToChangePartnerAndCampaignOpensPostcards() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		RunningApp.setUp(AppStart.sXtci);
		CWCXTCIService partner = new CWCXTCIService(SharedPreferencesConfig.getInstance());
		partner.setKeyaccount(2);
		SharedPreferencesConfig.getInstance().commit();
		Uri link = Uri.parse(app.getString(R.string.app_uri_scheme) + "://" + app.getString(R.string.app_uri_scheme_adjust) + "?cref=shop_1&campaign=postcard201907");
		UIController ui = AppStart.launch(new Intent(Intent.ACTION_VIEW, link));

		String ask = app.getString(R.string.partner_change_via_deeplink_msg);
		assertTrue("no partner change dialog", AppStart.runUntil(() -> ShadowDialog.getShownDialogs().stream()
				.anyMatch(d -> d.isShowing() && AppStart.findText(d.getWindow().getDecorView(), ask) != null)));
		Dialog dialog = ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && AppStart.findText(d.getWindow().getDecorView(), ask) != null).findFirst().get();
		AppStart.click(dialog.getWindow().getDecorView(), app.getString(R.string.no));
		assertEquals(Integer.valueOf(2), new CWCXTCIService(SharedPreferencesConfig.getInstance()).getKeyaccount());

		assertTrue("no postcard page", AppStart.runUntil(() -> {
			ViewSelStateFullChoicePage page = AppStart.findView(ui, ViewSelStateFullChoicePage.class);
			return ui.getCurrentUIS() instanceof UIS_MainStart && page != null && page.getState().getProduct() == Product.POSTCARD;
		}));
		// the page visit goes to Adjust, not dropped
		assertTrue(ShadowLog.getLogsForTag("Adjust").stream().anyMatch(l -> l.msg.startsWith("event") && !l.msg.contains("dropped")));

		// the link again, answered "Yes": the app sets itself up anew (its process ends) and starts with partner 1
		assertTrue("no restart", AppStart.exits(() -> {
			AppStart.launch(new Intent(Intent.ACTION_VIEW, link));
			assertTrue("no partner change dialog", AppStart.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
					&& AppStart.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ask) != null));
			AppStart.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.yes));
		}));
		UIController restarted = AppStart.launch();
		assertTrue("no start screen", AppStart.runUntil(() -> restarted.getCurrentUIS() instanceof UIS_MainStart));
		assertEquals(Integer.valueOf(1), new CWCXTCIService(SharedPreferencesConfig.getInstance()).getKeyaccount());
	}
}
