package de.brilaro.cewe.applib.core.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import de.brilaro.cewe.applib.core.analytics.actions.AppCheckpointAction;
import de.brilaro.cewe.applib.core.analytics.actions.BorderAction;
import de.brilaro.cewe.applib.core.analytics.actions.EditorAction;
import de.brilaro.cewe.applib.core.analytics.actions.EffectAction;
import de.brilaro.cewe.applib.core.analytics.actions.ExternalAction;
import de.brilaro.cewe.applib.core.analytics.actions.IssueAction;
import de.brilaro.cewe.applib.core.analytics.actions.MiscAction;
import de.brilaro.cewe.applib.core.analytics.actions.MiscellaneousAction;
import de.brilaro.cewe.applib.core.analytics.actions.OrderAction;
import de.brilaro.cewe.applib.core.analytics.actions.PaintAction;
import de.brilaro.cewe.applib.core.analytics.actions.PhotoSource;
import de.brilaro.cewe.applib.core.analytics.actions.ProjectAction;
import de.brilaro.cewe.applib.core.analytics.actions.PushStateAction;
import de.brilaro.cewe.applib.core.analytics.actions.RetailerAction;
import de.brilaro.cewe.applib.core.analytics.actions.ShoppingCartAction;
import de.brilaro.cewe.applib.core.analytics.actions.StartAction;
import de.brilaro.cewe.applib.core.analytics.actions.StartscreenAction;
import de.brilaro.cewe.applib.core.analytics.actions.StartscreenActionCategory;
import de.brilaro.cewe.applib.core.analytics.actions.StoryboardAction;
import de.brilaro.cewe.applib.core.analytics.actions.UpdateAction;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.CWResources;

import java.io.Serializable;
import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * Base class for analytics backends. Only onCreate, reset, the activity resume and pause events,
 * eventVisitedSuccessPage and eventClickedRateApp are abstract. Every other event method does
 * nothing here, so a subclass overrides only the events it tracks.
 */
public abstract class AbsAnalyticsCewe {
    public enum PartnerSelectionType {
        MANUAL,
        CODE,
        AUTO;

        /**
         * Lower-cases the constant name, so MANUAL gives "manual". None of these names contains an
         * "I", so locale-specific casing rules leave the result unchanged.
         */
        public String asEVar() {
            return name().toLowerCase();
        }
    }

    public abstract void onCreate(Application application);

    public abstract void reset();

    /**
     * Paired with eventActivityPause; a backend can rely on both being called for the same
     * activity.
     */
    public abstract void eventActivityResume(Activity activity);

    public abstract void eventActivityPause(Activity activity);

    /**
     * Called when User clicks on Buy-Button
     */
    public void eventOnBuyButtonPressed() {
    }

    public void eventOnShoppingCartEntered() {
    }

    public void eventOnPricelist() {
    }

    public void eventOnStartPageEntered() {
    }

    /**
     * Receives the resources along with the whole list of ordered projects, not just a single
     * project.
     */
    public void eventOrderProject(CWResources resources, List<CWProject> projects) {

    }

    public void eventOrder(OrderAction action) {

    }

    /**
     * Called when User earns a new App-Checkpoint, see actions.AppCheckpointAction
     */
    public void eventVisitedCheckpoints(AppCheckpointAction pos) {
    }

    /**
     * Called when a user returns successfully from Web to App
     */
    public abstract void eventVisitedSuccessPage();

    public void eventStartscreen(StartscreenAction action, StartscreenActionCategory category) {

    }

    /**
     * Called when User sends a error report to developers
     */
    public void eventSendError(Serializable error) {
    }

    /**
     * Called when User is shown an error dialog
     */
    public void eventShowError(Serializable error) {
    }

    /***
     * Called when a notification arrives.
     */
    public void eventPushState(PushStateAction action) {

    }

    /**
     * Calls this method whenever a Start-Screen-Action occurs to track them as PageView
     */
    public void setActiveScreen(String screenName, Activity activity) {
    }

    /**
     * Tracks when a user enters the coupon step. Calls back each time the user changes the country.
     */
    public void eventCoupon(String country) {
    }

    public void eventMisc(MiscAction action) {

    }

    public void eventExternal(ExternalAction action) {
    }

    public void eventProject(ProjectAction action) {

    }

    public void eventEditorAction(EditorAction action) {

    }

    public void eventRetailer(RetailerAction action) {

    }

    public void eventShareTemplate(boolean hasDisplayName, boolean isLocalImport) {

    }

    public void eventIssue(IssueAction action) {

    }

    public void eventPaint(PaintAction action) {

    }

    /**
     * The index and the selection type arrive together, so one call describes one partner choice.
     */
    public void eventPartnerSelection(int index, PartnerSelectionType type) {

    }

    public void eventH264VideoOrdered() {

    }

    public void eventEffectAction(EffectAction action) {

    }

    public void eventEffectBorderAction(BorderAction action) {

    }

    public void eventStoryBoard(StoryboardAction action) {

    }

    public void eventUpdateAction(UpdateAction action) {

    }

    public void eventAssistentPhotos(int count) {

    }

    public void eventRating() {

    }

    public void eventPlayStoreRating(boolean value) {

    }

    /**
     * Is called whenever a product is preselected in template search screen.
     */
    public void eventTemplate(String path) {

    }

    public void eventUsedAssistent(boolean value) {

    }

    /**
     * Is called whenever a user performs an action which affects the shopping cart,
     * e.g. when a product is added or removed.
     */
    public void eventShoppingCart(ShoppingCartAction action) {

    }

    public void eventNetworkProblem(Throwable throwable) {

    }

    public abstract void eventClickedRateApp();

    /**
     * @param country e.g. "UK"
     * @param skipped When user clicks on "skip" button, this field is true
     */
    public void eventPostcardCountry(boolean skipped, String country) {

    }

    /**
     * Is called on some screens (e.g. Product-Screen using GetPhotoFragment). Called when user selects a photo in a
     * project
     */
    public void eventPhotoSource(PhotoSource type) {

    }

    public void eventMiscellaneous(String screen, String action, MiscellaneousAction miscellaneousAction) {

    }

    public void eventTransferDfmPrintsWithoutXtci(int count) {

    }

    public void eventMAICBookGeneratorStarted() {

    }

    public void eventMAICBookGeneratorFailed() {

    }

    public void eventStartAction(StartAction pos) {
    }

    public void eventDFMSuccess(int count) {

    }

    /**
     * Overloaded with the CWResources and CWProject variant below. Overriding one form does not
     * cover calls to the other.
     */
    public void eventCreateProject(int templateCount) {

    }

    public void eventCreateProject(CWResources resources, CWProject project) {

    }

    public void eventCalendarStartMonthChange(String month) {

    }

    /**
     * Is called when user has successfully purchased a product offered by a XTCI partner
     */
    public void eventXTCIOrderSuccess(XTCIFulfillmentProcessor.PurchaseResult result) {

    }

    public void trackDebugEvent(String desc) {
        // Delegates with an empty Bundle, so a backend only needs to override the two-argument
        // form to receive both kinds of call.
        trackDebugEvent(desc, new Bundle());
    }

    public void trackDebugEvent(String desc, Bundle extra) {

    }

    /**
     * Is used to track custom campaign testings.
     */
    public void eventCampaignCustomTesting(String key, String value) {

    }

    public void eventCampaignFinished() {

    }

    /**
     * Clearing the queue and trackNextColorProfile both do nothing here; a backend that queues
     * color profiles must override both.
     */
    public void clearColorProfileTrackingQueue() {

    }

    public void trackNextColorProfile(Id id) {

    }

    public void dtoNotFound(Id id) {

    }

    /**
     * The country and salutation setters are separate hooks. They do not route through
     * setUserProperty unless a subclass makes them do so.
     */
    public void setUserProperty(String key, String value) {

    }

    public void setUserPropertyCountry(String country) {

    }

    public void setUserPropertySalutation(String salutation) {

    }

    /**
     * The campaign events from here on are independent no-ops; nothing in this class enforces
     * their order.
     */
    public void eventCampaignLogin(boolean first) {

    }

    /**
     * Indicates that the user wants to buy products
     */
    public void eventCampaignShowProduct() {

    }

    /**
     * Indicates that the user opened an order process to buy products
     */
    public void eventCampaignOrderBegin() {

    }

    public void eventCampaignEditor() {

    }

    /**
     * Indicates that the user has selected photos and wants to place an order
     */
    public void eventCampaignOrderDone() {

    }

    /**
     * Indicates that the user has started the campaign
     */
    public void eventCampaignStarted(String source, String utmCampaign, String utmContent, String linkType) {

    }

    public void eventCampaignIntoCart() {

    }

    public void eventCampaign(String voucherName) {

    }

    public void eventCampaignPurchaseCompleted() {

    }

    public void eventCampaignWelcome() {

    }
}
