/*
 * Sends the app's analytics events to Firebase Analytics as named events and user properties.
 * onCreate must run first: it obtains the FirebaseAnalytics instance for the application and
 * switches collection on. Every logging method dereferences that instance, so a call before
 * onCreate throws NullPointerException. Most handlers log a fixed event name with an empty or null
 * Bundle, while reset and the activity resume and pause hooks do nothing.
 */
package de.brilaro.cewe.applib.core.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.slf4j.LoggerFactory;

/**
 * Forwards analytics events to Firebase Analytics.
 */
public class AnalyticsFireBase extends AbsAnalyticsCewe {
    private Application mApplication;
    private FirebaseAnalytics mFirebaseAnalytics;
    public static String _PROPERTY_KEYACCOUNT = "keyaccount";

    @Override
    public void onCreate(Application application) {
        mApplication = application;
        // getInstance returns the shared instance for the process, so several objects of this
        // class would log through the same one.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(application);
        // Collection is switched on explicitly at every onCreate, whatever setting was in effect
        // before.
        enableAnalytics();
    }

    //region new tracking
    @Override
    public void eventOnPricelist() {
        // A null Bundle logs the event without parameters, which has the same effect as the empty
        // Bundles used elsewhere.
        mFirebaseAnalytics.logEvent("on_pricelist", null);
    }

    @Override
    public void setUserProperty(String key, String value) {
        // Firebase removes the user property when value is null.
        mFirebaseAnalytics.setUserProperty(key, value);
    }

    @Override
    public void eventCampaignStarted(String campaignId, String keyAccount, String country, String cref) {
        // The four campaign properties are set before the event, so campaign_started and every
        // event logged after it carry them as user properties.
        mFirebaseAnalytics.setUserProperty("campaign_id", campaignId);
        mFirebaseAnalytics.setUserProperty("campaign_country", country);
        mFirebaseAnalytics.setUserProperty("campaign_cref", cref);
        mFirebaseAnalytics.setUserProperty("campaign_keyaccount", keyAccount);
        LoggerFactory.getLogger(getClass()).info("Campaign-Start logged");
        mFirebaseAnalytics.logEvent("campaign_started", new Bundle());
     }

    @Override
    public void eventCampaignWelcome() {
        LoggerFactory.getLogger(getClass()).info("Campaign_welcome logged");
        mFirebaseAnalytics.logEvent("campaign_welcome", new Bundle());
    }

    @Override
    public void eventCampaignShowProduct() {
        LoggerFactory.getLogger(getClass()).info("Campaign_showproduct logged");
        mFirebaseAnalytics.logEvent("campaign_showproduct", new Bundle());
    }

    @Override
    public void eventCampaignEditor() {
        LoggerFactory.getLogger(getClass()).info("Campaign_editor logged");
        mFirebaseAnalytics.logEvent("campaign_editor", new Bundle());
    }

    @Override
    public void eventCampaignIntoCart() {
        LoggerFactory.getLogger(getClass()).info("Campaign_intocart logged");
        mFirebaseAnalytics.logEvent("campaign_intocart", new Bundle());
    }

    @Override
    public void eventCampaignOrderBegin() {
        LoggerFactory.getLogger(getClass()).info("Campaign_login logged");
        mFirebaseAnalytics.logEvent("campaign_login", new Bundle());
    }

    @Override
    public void eventCampaignOrderDone() {
        LoggerFactory.getLogger(getClass()).info("Campaign_ordered logged");
        mFirebaseAnalytics.logEvent("campaign_ordered", new Bundle());
    }

    @Override
    public void eventCampaignLogin(boolean registered){
        // user_registered is true or false
        Bundle params = new Bundle();
        // Concatenation turns the boolean into the string "true" or "false", so it is sent as a
        // string parameter rather than a number.
        params.putString("user_registered", "" + registered);
        LoggerFactory.getLogger(getClass()).info("Campaign_login (user_registered:" + registered +" logged");
        mFirebaseAnalytics.logEvent("campaign_login", params);
     }

    @Override
    public void eventCampaignPurchaseCompleted() {
        LoggerFactory.getLogger(getClass()).info("Campaign_complete logged");
        mFirebaseAnalytics.logEvent("campaign_complete", new Bundle());
    }

    @Override
    public void eventOnStartPageEntered() {
        mFirebaseAnalytics.logEvent("on_startpage", new Bundle());
    }

    @Override
    public void eventOnBuyButtonPressed() {
        mFirebaseAnalytics.logEvent("on_buy", new Bundle());
    }

    @Override
    public void eventOnShoppingCartEntered() {
        mFirebaseAnalytics.logEvent("on_cart", new Bundle());
    }

    @Override
    public void eventCampaignFinished() {
        LoggerFactory.getLogger(getClass()).info("Campaign_finished logged");
        mFirebaseAnalytics.logEvent("campaign_finished", new Bundle());
    }

    @Override
    public void eventCampaignCustomTesting(String origin, String details){
        // Each call logs ecommerce_purchase with the same constant currency, value and transaction
        // id.
        Bundle params = new Bundle();
        params.putString("currency", "EUR");
        params.putDouble("value", 13.37);
        params.putString("transaction_id", "testy");
        LoggerFactory.getLogger(getClass()).info("ecommerce_purchase logged");
        mFirebaseAnalytics.logEvent("ecommerce_purchase", params);
    }

    @Override
    public void eventVisitedSuccessPage() {
        mFirebaseAnalytics.logEvent("order_success_visited", null);
    }

    @Override
    public void eventClickedRateApp() {
        mFirebaseAnalytics.logEvent("order_success_rateit", null);
    }
    //endregion

    //region internal
    private void enableAnalytics(){
        // Firebase keeps this setting across app sessions until it is changed again.
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
    }

    private void disableAnalytics(){
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(false);
    }

    @Override
    public void eventMAICBookGeneratorStarted() {
        mFirebaseAnalytics.logEvent("MAIC_photobook_tap_tap_wow_started", new Bundle());
    }

    @Override
    public void eventMAICBookGeneratorFailed() {
        mFirebaseAnalytics.logEvent("MAIC_photobook_tap_tap_wow_failed", new Bundle());
    }

    @Override
    public void reset() {
    }

    /**
     * Track manually from App
     * @param trackingEvent the event name
     * @param debugData the event parameters, can be null
     */
    @Override
    public void trackDebugEvent(String trackingEvent, Bundle debugData) {
        // Name and parameters go to Firebase unchanged, so they must follow Firebase's event
        // naming rules. A null Bundle logs the event without parameters.
        mFirebaseAnalytics.logEvent(trackingEvent, debugData);
    }

    @Override
    public void eventActivityResume(Activity activity) {

    }

    @Override
    public void eventActivityPause(Activity activity) {

    }
    //endregion
}
