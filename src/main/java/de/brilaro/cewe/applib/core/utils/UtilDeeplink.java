/*
 * Turns an incoming Intent into a deeplink Uri, either directly for adjust links or asynchronously
 * through Firebase Dynamic Links. handleDeeplink then splits the link's query into parameters that
 * set campaign user properties, start a campaign, store a start-screen category and store a CREF.
 * When a CREF was found, the key account check runs: it reads the current key account from the
 * configuration, validates the CREF inside a forked Runnable, refreshes the XTCI client data and
 * may ask the user on the main thread whether to switch trading partner.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.adjust.sdk.Adjust;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ReferralReceiver;
import de.brilaro.cewe.applib.core.analytics.AnalyticsAdjust;
import de.brilaro.cewe.applib.core.analytics.campaigns.CampaignManager;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.modules.SharedPreferencesConfig;
import de.brilaro.cewe.applib.core.modules.cref.CREF_Type;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UtilPartnerSelection;
import de.brilaro.cewe.xtci.CREF;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.core.concurrent.Forked;

import org.slf4j.LoggerFactory;

import std.Procedure;

/**
 * Parses and handles deeplinks (adjust and firebase dynamic links).
 */
public class UtilDeeplink {

	//key for np.getString()
	public static final String CHECK_ADJUST_STARTSCREEN_KATEGORY_KEY = "CHECK_ADJUST_STARTSCREEN_KATEGORY_KEY";
	/**
	 * Default shared preferences key under which the category value from a deeplink is stored for
	 * the start screen.
	 */
	public static final String ADJUST_STARTSCREEN_CATEGORY_KEY = "ADJUST_STARTSCREEN_CATEGORY_KEY";

	/**
	 * Tag handed to every CREFStore created from a deeplink.
	 */
	public final static String DEEPLINK_TAG = "CREF_FIREBASE";


	/**
	 * Try to parse a deeplink from the given {@link Intent}. Calls given callback with deeplink, if parsing was successful.
	 */
	private static void parseDeeplink(final Context ctx, Intent intent, final Procedure<Uri> callback) {
		// Everything inside, including the synchronous part of the Firebase call, is guarded; a
		// Throwable goes to crashOnce under the key PARSE_DYNAMIC_LINK_FAILURE.
		try{
			LoggerFactory.getLogger(UtilDeeplink.class).info("Got deeplink!: " + intent.getData());
			Uri data = intent.getData();
			// Adjust links are handled synchronously: Adjust is configured, told about the URL,
			// and the callback gets the Intent's own data Uri.
			if (isAdjustDeeplink(data, ctx)) {
				AnalyticsAdjust.initAdjustConfig(ctx.getApplicationContext());
				Adjust.appWillOpenUrl(data, ctx);
			    callback.apply(data);
			} else {
				// Any other Intent goes to Firebase; the callback runs later from the success
				// listener and only when link data is present, so a null result, failure or cancel
				// only logs.
				FirebaseDynamicLinks.getInstance().getDynamicLink(intent).addOnSuccessListener(pendingDynamicLinkData -> {
					if (pendingDynamicLinkData != null) {
						Uri deepLink = pendingDynamicLinkData.getLink();
						LoggerFactory.getLogger(UtilDeeplink.class).info("dynlink:success " + deepLink);
						callback.apply(deepLink);
					} else {
						LoggerFactory.getLogger(UtilDeeplink.class).info("dynlink:success NO DEEPLINK");
					}
				}).addOnFailureListener(e -> LoggerFactory.getLogger(UtilDeeplink.class).error("dynlink:error", e))
						.addOnCompleteListener(task -> LoggerFactory.getLogger(UtilDeeplink.class).info("dynlink:completed"))
						.addOnCanceledListener(() -> LoggerFactory.getLogger(UtilDeeplink.class).info("dynlink:canceled"));
			}
		}catch(Throwable e){
			AbsApplicationCewe.crashOnce(ctx,"PARSE_DYNAMIC_LINK_FAILURE",e);
		}
	}

	/**
	 * @param uri may be null
	 * @return true if given Uri is an adjust deeplink
	 */
	private static boolean isAdjustDeeplink(Uri uri, Context context) {
		if (uri == null) {
			return false;
		}

		// Plain substring test on the whole Uri text against the adjust scheme string resource, so
		// a match anywhere in the Uri counts.
		return uri.toString().contains(context.getString(R.string.app_uri_scheme_adjust));
	}

	/**
	 * Try to parse a deeplink from the given {@link Intent}.
	 * @param activity Used for dialogs
	 * @param data the Intent carrying the deeplink
	 */
	public static void handleDeeplink(AbsActivityCewe activity, Intent data) {

		// Runs as the parse callback, so for Firebase links it runs after the dynamic link lookup
		// succeeds, not during this call.
		parseDeeplink(activity, data, uri -> {
			UtilDialog.showMessageOnDevelopmentMode(activity, "Received deeplink: \n" + uri);

			CampaignManager campaignManager = CampaignManager.getInstance(activity);
			try {
				String UrlString = uri.toString();
				UrlString = UrlString.substring(UrlString.indexOf('?'));
				String[] params = UrlString.split("&");
				CREF cref = null;
				ReferralReceiver.CREFStore receiver = null;
				for (String param : params) {
					// The keyaccount is matched by its name. The others match by substring over the
					// whole "name=value" text, value included, so one parameter can enter several
					// branches.
					if (param.startsWith("ka=") || param.startsWith("?ka=")) {
						// Value is everything after the first '=', so "?ka=12" stores "12".
						campaignManager.setUserProperty(CampaignManager.UserProperty.KA, param.substring(param.indexOf('=') + 1));
					}
					if (param.contains("country")) {
						campaignManager.setUserProperty(CampaignManager.UserProperty.COUNTRY, param.substring(param.indexOf('=') + 1));
					}
					if (param.contains("cref")) {
						// The CREF value is taken after the last '=', unlike the other parameters;
						// for "cref=a=b" that is "b". Each further cref parameter overwrites cref
						// and receiver, so the last one is what the key account check sees.
						campaignManager.setUserProperty(CampaignManager.UserProperty.CREF, param.substring(param.lastIndexOf('=') + 1));
						cref = CREF.fromString(param.substring(param.lastIndexOf('=') + 1));
						receiver = new ReferralReceiver.CREFStore(activity, DEEPLINK_TAG);
						receiver.setCREF(cref);
						// The CREF, its type DEEPLINK and the XTCI campaign statistic are stored
						// together and written in one commit.
						SharedPreferencesConfig.getInstance().getEntry("CUSTOM_CREF").setString(cref.toString());
						SharedPreferencesConfig.getInstance().getEntry("CUSTOM_CREF_TYPE").setString(CREF_Type.DEEPLINK.toString());
						SharedPreferencesConfig.getInstance().getEntry(CWCXTCIService.XTCI_CLIENT_STAT_CAMPAIGN).setValue(cref.toString());
						SharedPreferencesConfig.getInstance().commit();
					}
					if (param.contains("campaign")) {
						String campaign = param.substring(param.indexOf('=') + 1);
						LoggerFactory.getLogger(UtilDeeplink.class).info("Received deeplink from campaign: \"" + campaign + "\"");
						CampaignManager.getInstance(activity).startCampaign(campaign);
					}
					if (param.contains("category")) {
						String category = param.substring(param.indexOf('=') + 1);
						SharedPreferences np = PreferenceManager.getDefaultSharedPreferences(activity);
						// apply() writes the category asynchronously to the default shared
						// preferences.
						np.edit().putString(ADJUST_STARTSCREEN_CATEGORY_KEY, category).apply();
					}
				}

				// The key account check runs only if some parameter contained "cref".
				if (cref != null) {
					changeKeyaccountIfNeeded(activity, cref, receiver);
				}
			} catch (Exception e) {
				LoggerFactory.getLogger(UtilDeeplink.class).info("Tried to decode deeplink and failed", e);
			}
		});
	}


	private static void changeKeyaccountIfNeeded(final AbsActivityCewe activity, final CREF newCREF, ReferralReceiver.CREFStore receiver) {
		AbsApplicationCewe.onConfiguration(activity, config -> {
			CWCXTCIService service = new CWCXTCIService(config);
			// The key account is read from the configuration before the CREF check; null means no
			// key account was set yet.
			final Integer oldKeyaccount = service.getKeyaccount();

			// Validation and the XTCI update run inside the forked Runnable; UI work from there is
			// handed to main.runLater or main.runNow.
			AbsApplicationCewe.onXtciService(activity, xtciService -> Forked.fork(new Runnable() {
				@Override
				public void run() {
					LoggerFactory.getLogger(UtilDeeplink.class).info("Checking if given cref is valid...");
					// An invalid CREF only shows a message; the XTCI update below still runs.
					boolean newKeyaccountIsValid = activity.getCEWE().getModule(CWMCustomization.class).checkCREF(activity.getCEWE(), newCREF);
					if (!newKeyaccountIsValid) {
						main.runLater(() -> Dlg.showMessage(activity, R.string.fb_invalid_cref));
					}

					// Client data is updated whether or not the CREF was valid.
					activity.getCEWE().getModule(CWMXTCIService.class).updateXTCIClientData();

					// The partner dialog needs a valid CREF, an existing key account and a
					// different key account. The else branch only tests for a missing old key
					// account, so a first key account loads start-screen orders even when the CREF
					// was invalid.
					if (newKeyaccountIsValid && oldKeyaccount != null && !oldKeyaccount.equals(newCREF.getKeyaccount())) {
						LoggerFactory.getLogger(UtilDeeplink.class).info("Already have set a keyaccount, but got a new one via deeplink!: " + newCREF);
						showChangeTradingPartnerDialog(activity, newCREF, receiver);
					} else if (oldKeyaccount == null) {
						//this was first keyaccount, so load possible orders from startscreen
						ProjectSpecifics.checkForStartscreenOrdersFromDeeplink(activity.getApplicationContext());
					}
				}

			}));
		});
	}

	private static void showChangeTradingPartnerDialog(final AbsActivityCewe activity, final CREF newCREF, ReferralReceiver.CREFStore receiver) {
		// Builds and shows the dialog on the main thread. Yes stores the new CREF and resets the
		// partner, so the next start sets it up with the link's partner; No forgets the CREF.
		main.runNow(() -> Dlg.buildMessage(activity).setMessage(R.string.partner_change_via_deeplink_msg).
				addButtonYes(dialog -> {
					// The store already got this CREF while parsing; setting it again keeps it
					// after the choice.
					receiver.setCREF(newCREF);
					UtilPartnerSelection.resetPartner(activity);
					dialog.dismiss_2();
				})
				.addButtonNo(dialog -> {
					// the next setup does not take the refused partner
					receiver.clearCREF();
					dialog.dismiss_2();
				}).
				create().show_2());
	}

}
