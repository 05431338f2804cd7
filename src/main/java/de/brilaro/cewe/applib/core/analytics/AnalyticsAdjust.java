/*
 * Bridges the app's analytics events to the Adjust SDK, and also builds an Adjust tracking link
 * that sends users to the app's store page. onCreate must run first: it stores the Application
 * that later handlers read resource tokens from, and it initialises the shared static Adjust
 * configuration. Attribution callbacks replace the AdjustTracker, which holds the parsed tracker
 * name and is read through getAdjust until reset is called. Event handlers look up event tokens
 * from string resources and skip tracking when a token is empty.
 */
package de.brilaro.cewe.applib.core.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.AppCheckpointAction;
import de.brilaro.cewe.applib.core.analytics.actions.ExternalAction;
import de.brilaro.cewe.applib.core.analytics.actions.MiscellaneousAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.xtci.CREF;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.i18n.CurrencyConverter;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.xml.dom.XML;
import de.brilaro.core.xml.dom.XMLElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsAdjust extends AbsAnalyticsCewe {

	/**
	 * Shared by every instance in the process and set only once. It stays null when the app token
	 * is empty, so a later initAdjustConfig call tries again.
	 */
	private static AdjustConfig sAdjustConfig;
	private AdjustTracker mAdjust;
	private Application mApplication;
	private boolean mShouldReset = false;
	private Logger mLogger = LoggerFactory.getLogger(getClass());

	/**
	 * Must be set before onCreate for beginAttribution to fire. endAttribution fires on each
	 * attribution change.
	 */
	private AttributionTrackerListener mAttributionTrackerListener;

	public interface AttributionTrackerListener {
		void beginAttribution();

		void endAttribution();
	}

	@Override
	public void onCreate(Application application) {
		mApplication = application;
		if (!mApplication.getString(R.string.adjust_app_token).isEmpty()) {
			initAdjustConfig(mApplication);
			// The listener is attached to the shared config. If initAdjustConfig already ran from
			// elsewhere, this is the config created then.
			sAdjustConfig.setOnAttributionChangedListener(new OnAttributionChangedListener() {
				@Override
				public void onAttributionChanged(AdjustAttribution attribution) {
					Logger logger = LoggerFactory.getLogger(getClass());
					logger.info("#### Adjust.trackername: " + attribution.trackerName);

					// Each attribution change replaces the tracker with a new one parsed from the
					// tracker name, discarding any campaign set earlier through eventCampaign.
					mAdjust = new AdjustTracker(attribution.trackerName);
					if (mAttributionTrackerListener != null) {
						mAttributionTrackerListener.endAttribution();
					}
				}
			});
			if (mAttributionTrackerListener != null) {
				mAttributionTrackerListener.beginAttribution();
			}
		}
	}

	/**
	 * Initializes the Adjust SDK once, if an app token is configured.
	 * 
	 * @param context
	 */
	public static void initAdjustConfig(Context context) {
		if (sAdjustConfig == null) {
			String adjustAppToken = context.getString(R.string.adjust_app_token);
			String adjustEnvironment = context.getString(R.string.adjust_environment);
			if (!adjustAppToken.isEmpty()) {
				AdjustConfig config = new AdjustConfig(context.getApplicationContext(), adjustAppToken, adjustEnvironment);
				config.setLogLevel(LogLevel.VERBOSE);
				config.setSendInBackground(true);
				setTimestamp(context, config);
				Adjust.onCreate(config);
				sAdjustConfig = config;
			}
		}
	}

	@Override
	public void eventActivityResume(Activity activity) {
		// Reads mApplication, so onCreate must have run before activity lifecycle events arrive.
		if (!mApplication.getString(R.string.adjust_app_token).isEmpty()) {
			Adjust.onResume();
			mLogger.debug("Adjust.onResume");
		}
	}

	@Override
	public void eventActivityPause(Activity activity) {
		if (!mApplication.getString(R.string.adjust_app_token).isEmpty()) {
			Adjust.onPause();
			mLogger.debug("Adjust.onPause");
		}
	}

	@Override
	public void reset() {
		// Only getAdjust reads this flag, and nothing shown sets it back to false. After a reset,
		// getAdjust returns null even though mAdjust and eventCampaign keep working.
		mShouldReset = true;
		mLogger.debug("mAdjust.reset && trackRevenue {}", 0);
	}

	@Override
	public void eventCampaign(String campaign) {
		if (mAdjust != null) {
			mAdjust.setCampaign(campaign);
			mLogger.debug("AdjustTracker.setCampaign {}", campaign);
		}
	}

	@Override
	public void eventDFMSuccess(int numAdjustments) {

	}

	@Override
	public void eventMiscellaneous(String action, String param, MiscellaneousAction issuer) {

	}

	@Override
	public void eventVisitedCheckpoints(AppCheckpointAction action) {

		// Only two checkpoints map to tokens. Any other action, or an empty token resource, leaves
		// the token empty, and no event is sent.
		String eventToken = "";
		if (action == AppCheckpointAction.VISITED_STARTSCREEN_PAGE) {
			eventToken = mApplication.getString(R.string.adjust_visited_startsceen_page);
		} else if (action == AppCheckpointAction.PUT_PRODUCT_IN_CART) {
			eventToken = mApplication.getString(R.string.adjust_visited_cart);
		}

		AdjustEvent adjustEvent = null;
		if (!eventToken.isEmpty()) {
			adjustEvent = new AdjustEvent(eventToken);
		}
		if (adjustEvent != null) {
			Logger logger = LoggerFactory.getLogger(getClass());
			logger.info("Tracked: " + action.name());
			Adjust.trackEvent(adjustEvent);
		}
	}

	@Override
	public void eventVisitedSuccessPage() {

	}

	@Override
	public void eventXTCIOrderSuccess(XTCIFulfillmentProcessor.PurchaseResult purchaseResult) {
		if (purchaseResult == null) {
			throw new IllegalArgumentException("PurchaseResult cannot be null!");
		}

		if (mApplication == null) {
			throw new IllegalArgumentException("Application cannot be null!");
		}

		// Each purchase gets its own order-success event. When an order id exists, a separate
		// order-id event is tracked just before it.
		for (XTCIFulfillmentProcessor.XTCIPurchase xtciPurchase : purchaseResult.getPurchases()) {
			String eventToken = mApplication.getString(R.string.adjust_order_success);
			if (!eventToken.isEmpty()) {
				AdjustEvent adjustEvent = new AdjustEvent(eventToken);

				String eventToken2 = mApplication.getString(R.string.adjust_order_id);
				if (xtciPurchase.getOrderId() != null && !eventToken2.isEmpty()) {
					AdjustEvent adjustEvent2 = new AdjustEvent(eventToken2);
					adjustEvent2.addCallbackParameter("orderID", xtciPurchase.getOrderId());
					Adjust.trackEvent(adjustEvent2);
				}

				if (xtciPurchase.getBillSum() != null) {
					Money money = xtciPurchase.getBillSum();
					if (money.getCurrency() != CurrencyCode.EUR) {
						money = CurrencyConverter.convertMoneyToEuro(money);
					}

					// Non-euro sums are converted first. The result is then divided by the subunit
					// divisor, so a value of 1999 with a divisor of 100 is reported as 19.99 EUR.
					adjustEvent.setRevenue(money.doubleValue() / money.getSubunit().getDivisor(), CurrencyCode.EUR.name());
					// Logs the unconverted bill sum, so the logged value can differ from the
					// revenue sent.
					mLogger.debug("Adjust.trackRevenue {}", xtciPurchase.getBillSum().doubleValue());
				}

				Adjust.trackEvent(adjustEvent);
			}
		}
	}

	@Override
	public void eventH264VideoOrdered() {

	}

	@Override
	public void eventNetworkProblem(Throwable throwable) {

	}

	@Override
	public void eventClickedRateApp() {

	}

	@Override
	public void eventPartnerSelection(int partnerId, PartnerSelectionType partnerSelectionType) {

	}

	/**
	 * Passes the UTF-8 bytes of a fixed string, a build token resource and two fixed labels to
	 * AdjustTimestampGenerator before Adjust.onCreate receives the config.
	 */
	private static void setTimestamp(Context context, AdjustConfig config) {
		AdjustTimestampGenerator.setTimestamp(context, config, getDateSpec(), context.getResources().getString(R.string.wdy_build_token), new String[] { "App",
				"ret" });
	}

	private static byte[] getDateSpec() {
		String buildDate = "wdy_build: 2018-09-13";
		byte[] bytes = null;
		try {
			bytes = buildDate.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 support is guaranteed by the Java platform, so this branch is not reached in
			// practice.
			throw new RuntimeException(e);
		}
		return bytes;
	}

	public AdjustTracker getAdjust() {
		// Returns null after reset and before the first attribution callback.
		return mShouldReset ? null : mAdjust;
	}

	public void setAttributionTrackerListener(AttributionTrackerListener listener) {
		mAttributionTrackerListener = listener;
	}

	/**
	 * Opens the Adjust tracker link for the current locale, or the Play Store page of the app if no tracker is found.
	 *
	 * @param context
	 * @return the opened uri
	 */

	public static Uri adjustOpenPlaystore(Context context) {

		AbsApplicationCewe mApplication = AbsApplicationCewe.getInstance(context);
		CWMXTCIService cwmxtciService = mApplication.getCEWEModuleManager().getModule(CWMXTCIService.class);
		XTCIClientData data = cwmxtciService.getXTCI().getClientData();

		// The key account id becomes both the campaign value and part of the creative value in the
		// tracker link.
		int keyPartnerId = (data.getKeyaccountId());
		String locale = data.getLocale().getCountry();
		InputStream in = null;

		String localizedToken = null;
		try {
			in = context.getResources().openRawResource(R.raw.adjust_basetracker_fotowelt);
			XMLElement documentElement = XML.load(in).getDocumentElement();
			// Uses the first child element whose locale attribute equals the client country. If
			// none matches, or parsing fails, localizedToken stays null and the store fallback
			// runs.
			for (XMLElement e : documentElement) {
				String e_locale = e.getAttribute("locale");
				if (e_locale.equals(locale)) {
					localizedToken = e.getAttribute("token");
					break;
				}
			}
		} catch (Exception e1) {
			LoggerFactory.getLogger(AnalyticsAdjust.class).debug("Failed to parse Adjust Basetracker Tokens", e1);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (localizedToken != null) {
			String creativeId = context.getResources().getString(R.string.campaign_adjust_creative_prefix);
			StringBuilder builder = new StringBuilder("http://app.adjust.io/");
			builder.append(localizedToken);
			builder.append("?campaign=").append(keyPartnerId);
			builder.append("&adgroup=REDIR");
			builder.append("&creative=" + creativeId).append(keyPartnerId).append("_x");
			UIController.openBrowser(context, builder.toString());
			return Uri.parse(builder.toString());
		} else {
			Logger logger = LoggerFactory.getLogger(AnalyticsAdjust.class);
			logger.warn("Could not find any basetracker for this locale!");
		}

		String packageName;
		CWMCustomization customization = mApplication.getCEWEModuleManager().getModule(CWMCustomization.class);

		// Picks one of two fixed package names from the customization module.
		if (customization.isCustPixum()) {
			packageName = "de.brilaro.photiety.pixum";
		} else {
			packageName = "de.brilaro.photiety.cewe.mc.de";
		}

		Uri uri = null;
		// Tries the market scheme first. If no activity handles it, the web store URL is opened
		// instead. The second startActivity is outside the try, so a failure there propagates to
		// the caller.
		try {
			uri = Uri.parse("market://details?id=" + packageName);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			uri = Uri.parse("http://play.google.com/store/apps/details?id=" + packageName);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(intent);
		}

		CWMAnalytics analytics = mApplication.getCEWEModuleManager().getModule(CWMAnalytics.class);
		// Reports the store visit only on the fallback path. The tracker-link path returns earlier
		// without this event.
		analytics.getAnalytics().eventExternal(ExternalAction.STORE);

		return uri;
	}

	/**
	 * Holds the tracker information
	 */
	public class AdjustTracker {

		private String campaign;
		private String adGroup;
		private String type;
		private CREF cref;

		/**
		 * Splits the name on "::" into type, campaign, ad group and CREF, in that order, and
		 * leaves missing parts null. For example, "a::b::c" sets type a, campaign b and ad group
		 * c. An empty name yields one empty part, so type becomes "".
		 */
		private AdjustTracker(String trackername) {
			if (trackername != null) {
				String[] split = trackername.split("::");
				int length = split.length;
				if (length > 0) {
					type = split[0];
					if (length > 1) {
						campaign = split[1];
						if (length > 2) {
							adGroup = split[2];
							if (length > 3) {
								CREF cref = null;
								try {
									// A fourth part that CREF cannot parse is logged, and cref
									// stays null instead of the constructor failing.
									cref = CREF.fromString(split[3]);
								} catch (Exception e) {
									LoggerFactory.getLogger(getClass()).error("failed to parse CREF", e);
								}

								if (cref != null) {
									this.cref = cref;
								}
							}
						}
					}
				}
			}
		}

		public String getCampaign() {
			return campaign;
		}

		public void setCampaign(String campaign) {
			this.campaign = campaign;
		}

		public String getAdGroup() {
			return adGroup;
		}

		public void setAdGroup(String adGroup) {
			this.adGroup = adGroup;
		}

		public CREF getCREF() {
			return cref;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}
	}
}
