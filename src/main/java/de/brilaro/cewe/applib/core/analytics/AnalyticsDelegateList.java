/*
 * Fans analytics calls out to a list of AbsAnalyticsCewe implementations, so callers report each
 * event once and every registered implementation receives it in the order it was added.
 * Implementations are registered with addAnalytics and then initialized by onCreate, which drops
 * any implementation whose initialization throws. Events also arrive from two other sources. The
 * standard broadcasting message bus delivers show and send errors to an inner receiver, and a
 * static callback on ErrHandlerBuilder reports ids as dtoNotFound. finalize removes both of those
 * hooks again.
 */
package de.brilaro.cewe.applib.core.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Bundle;

import de.brilaro.android.core.error.ErrorBroadcast;
import de.brilaro.android.sourcemanager.ErrHandlerBuilder;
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
import de.brilaro.core.mbus.BroadcastingMessageBus;
import de.brilaro.core.mbus.MessageBusFactory;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.datasource.abstractions.dao.Id;

/**
 * It extends AbsAnalyticsCewe itself, so a list can stand wherever a single implementation is
 * expected, including inside another list through addAnalytics.
 */
public class AnalyticsDelegateList extends AbsAnalyticsCewe {

    /**
     * Delegates in registration order, with duplicates allowed, so an instance added twice
     * receives every event twice. The fan-out methods iterate it with for-each, so adding to or
     * removing from it inside a delegate callback would fail with ConcurrentModificationException.
     */
    private List<AbsAnalyticsCewe> mList = new ArrayList<>();
    /**
     * Kept in a field so the receiver passed to subscribeWeakly stays strongly reachable for as
     * long as this list is; finalize drops it.
     */
    private ErrorBroadcast mErrorReceiver;
    /**
     * Handle returned by the bus and used by finalize to unsubscribe; 0 marks that no subscription
     * is held any more.
     */
    private long mBusSubscription;
    /**
     * Identity of the callback this instance installed on ErrHandlerBuilder. finalize compares
     * against it so that a callback installed later by another instance is not cleared.
     */
    private Object mDtoLinkerCallback;

    public AnalyticsDelegateList(){
        // The subscription is made in the constructor, so broadcast errors reach any delegates
        // already added even before onCreate has initialized them.
        final BroadcastingMessageBus bus = MessageBusFactory.getStandardBroadcastingBus();
        mErrorReceiver = new ErrorBroadcast(){
            @Override
            public void onShowError(Serializable serializable) {
                // Both overrides re-enter this list's own fan-out methods, so a broadcast error
                // reaches every current delegate exactly as a direct call would.
                eventShowError(serializable);
            }

            @Override
            public void onSendError(Serializable serializable) {
                eventSendError(serializable);
            }
        };
        // Subscribes on the "erb" channel for the ErrorBroadcast interface and keeps the returned
        // id for unsubscribing.
        mBusSubscription = bus.subscribeWeakly("erb", ErrorBroadcast.class, mErrorReceiver);
    }

    /**
     * There is no null or duplicate check. This list never passes a delegate added after onCreate
     * has run through onCreate, so such a delegate must be initialized by the caller or added
     * beforehand.
     */
    public void addAnalytics(AbsAnalyticsCewe implementation) {
        mList.add(implementation);
    }

    @Override
    public void onCreate(final Application application) {
        // Failed delegates are collected and removed after the loop, because removing from mList
        // inside the for-each would throw ConcurrentModificationException. Catching Throwable
        // rather than Exception means linkage errors such as NoClassDefFoundError also just drop
        // that delegate instead of ending startup.
        final List<AbsAnalyticsCewe> delete = new ArrayList<>();
        for (AbsAnalyticsCewe a : mList) {
            try {
                a.onCreate(application);
            } catch (final Throwable th) {
                delete.add(a);
                LoggerFactory.getLogger(getClass()).error("Analytics not working (presumably excluded by intention): " + a.getClass().getName(), th);
            }
        }

        // After this step, every remaining delegate has completed onCreate without throwing, and a
        // dropped delegate receives no further events from this list.
        mList.removeAll(delete);

        // The start orientation is sent after the removal, so only the surviving delegates receive
        // it. Any other value, for example ORIENTATION_UNDEFINED, sends no event.
        int orientation = application.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            eventMisc(MiscAction.START_ORIENTATION_LANDSCAPE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            eventMisc(MiscAction.START_ORIENTATION_PORTRAIT);
        }

        // weak reference so the static callback does not keep this list alive
        final WeakReference<AnalyticsDelegateList> outer = new WeakReference<AnalyticsDelegateList>(this);
        // This replaces whatever callback is already installed, and a second onCreate installs a
        // new lambda and points mDtoLinkerCallback at it. For each id in the reported collection,
        // dtoNotFound fans out to the delegates. Once this list has been collected, the callback
        // does nothing.
        ErrHandlerBuilder.dtoLinkerCallback = ids -> {
            AnalyticsDelegateList a = outer.get();
            if (a!= null){
                for (Id  id : ids) {
                    a.dtoNotFound(id);
                }
            }
            return null;
        };
        mDtoLinkerCallback = ErrHandlerBuilder.dtoLinkerCallback;
    }

    @Override
    protected void finalize() throws Throwable {
        // This is a reference comparison. If another instance's onCreate has replaced the static
        // callback since, that callback is left in place.
        if (mDtoLinkerCallback != null && ErrHandlerBuilder.dtoLinkerCallback == mDtoLinkerCallback) {
            ErrHandlerBuilder.dtoLinkerCallback = null;
        }
        // The finally block makes super.finalize run even if unsubscribing throws.
        try{
            mErrorReceiver = null;
            // Resetting the handle to 0 makes a repeated run skip the bus, so the subscription is
            // released only once.
            if (mBusSubscription != 0){
                BroadcastingMessageBus bus = MessageBusFactory.getStandardBroadcastingBus();
                bus.unsubscribe(mBusSubscription);
                mBusSubscription = 0;
            }
        }finally {
            super.finalize();
        }
    }

    /**
     * Only the delegates are removed. The bus subscription and the static callback stay installed
     * and keep calling into the now empty list, which then does nothing.
     */
    public void clear() {
        mList.clear();
    }

    @Override
    public void eventActivityResume(Activity activity) {
        // Like every fan-out method here, this calls the delegates in insertion order with the
        // same arguments and no exception handling. If one delegate throws, the exception reaches
        // the caller and later delegates miss the event. With an empty list, nothing happens.
        for (AbsAnalyticsCewe i : mList) {
            i.eventActivityResume(activity);
        }
    }

    @Override
    public void eventActivityPause(Activity activity) {
        for (AbsAnalyticsCewe i : mList) {
            i.eventActivityPause(activity);
        }
    }

    @Override
    public void eventCampaign(String tracking_string) {
        for (AbsAnalyticsCewe i : mList) {
            i.eventCampaign(tracking_string);
        }
    }

    @Override
    public void eventCampaignStarted(String campaignId, String keyAccount, String country, String cref) {
        for (AbsAnalyticsCewe i : mList) {
            i.eventCampaignStarted(campaignId,keyAccount,country, cref);
        }
    }

    @Override
    public void eventCampaignLogin(boolean registered) {
        for (AbsAnalyticsCewe i : mList) {
            i.eventCampaignLogin(registered);
        }
    }

    @Override
    public void eventCampaignPurchaseCompleted() {
        for (AbsAnalyticsCewe i : mList) {
            i.eventCampaignPurchaseCompleted();
        }
    }

    @Override
    public void eventCampaignCustomTesting(String origin, String details){
        for (AbsAnalyticsCewe i : mList) {
            i.eventCampaignCustomTesting(origin, details);
        }
    }

    @Override
    public void eventOnPricelist() {
        for (AbsAnalyticsCewe i : mList) {
            i.eventOnPricelist();
        }
    }

    @Override
    public void eventVisitedCheckpoints(AppCheckpointAction a) {
        for (AbsAnalyticsCewe i : mList) {
            i.eventVisitedCheckpoints(a);
        }
    }

    @Override
    public void eventPartnerSelection(int partner, PartnerSelectionType type) {
        for (AbsAnalyticsCewe i : mList) {
            i.eventPartnerSelection(partner, type);
        }
    }

    @Override
    public void eventMiscellaneous(String category, String label, MiscellaneousAction a) {
        for (AbsAnalyticsCewe i : mList) {
            i.eventMiscellaneous(category, label, a);
        }
    }

    @Override
    public void eventNetworkProblem(Throwable e) {
        for (AbsAnalyticsCewe i : mList) {
            i.eventNetworkProblem(e);
        }
    }

    @Override
    public void eventDFMSuccess(int projectId) {
        for (AbsAnalyticsCewe i : mList) {
            i.eventDFMSuccess(projectId);
        }
    }

    @Override
    public void eventXTCIOrderSuccess(XTCIFulfillmentProcessor.PurchaseResult result) {
        for (AbsAnalyticsCewe i : mList) {
            i.eventXTCIOrderSuccess(result);
        }
    }

    @Override
    public void reset() {
        // Each delegate resets its own state, while the list keeps its members.
        for (AbsAnalyticsCewe i : mList) {
            i.reset();
        }
    }

    /**
     * Return an existing analytics object or null
     *
     * @param c The class which extends {@link AbsAnalyticsCewe}
     */
    public <E extends AbsAnalyticsCewe> E getAnalytics(Class<E> c) {
        // Matches the exact runtime class with ==, so an instance of a subclass of c is not found.
        // The first match in insertion order is returned. The unchecked cast holds because that
        // object's class equals c, which is E.
        for (AbsAnalyticsCewe a : mList) {
            if (a.getClass() == c) {
                return (E) a;
            }
        }
        return null;
    }

    public boolean containsAnalytics(Class<? extends AbsAnalyticsCewe> c) {
        // Uses the same exact-class match as getAnalytics, so it is true exactly when
        // getAnalytics(c) would return non-null.
        for (AbsAnalyticsCewe a : mList) {
            if (a.getClass() == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes a specific Analyticsprovider.
     *
     * @param c The class
     * @return true if an object was removed
     */
    public boolean removeAnalytics(Class<? extends AbsAnalyticsCewe> c) {
        // Only the first exact-class match is removed. Returning right after the removal keeps the
        // for-each from continuing over a modified list. A second instance of the same class stays
        // registered.
        for (AbsAnalyticsCewe a : mList) {
            if (a.getClass() == c) {
                return mList.remove(a);
            }
        }

        return false;
    }

    @Override
    public void eventH264VideoOrdered() {
        for (AbsAnalyticsCewe i : mList) {
            i.eventH264VideoOrdered();
        }
    }

    @Override
    public void eventAssistentPhotos(int count) {
        for (AbsAnalyticsCewe i : mList) {
            i.eventAssistentPhotos(count);
        }
    }

    @Override
    public void eventEditorAction(EditorAction a) {
        for (AbsAnalyticsCewe i : mList) {
            i.eventEditorAction(a);
        }
    }

    @Override
    public void eventUpdateAction(UpdateAction action) {
        for (AbsAnalyticsCewe i : mList) {
            i.eventUpdateAction(action);
        }
    }

    @Override
    public void eventEffectAction(EffectAction a) {
        for (AbsAnalyticsCewe i : mList) {
            i.eventEffectAction(a);
        }
    }

    @Override
    public void eventExternal(ExternalAction a) {
        for (AbsAnalyticsCewe i : mList) {
            i.eventExternal(a);
        }
    }

    @Override
    public void eventIssue(IssueAction a) {
        for (AbsAnalyticsCewe i : mList) {
            i.eventIssue(a);
        }
    }

    @Override
    public void eventMisc(MiscAction a) {
        // Also called by onCreate to report the start orientation.
        for (AbsAnalyticsCewe i : mList) {
            i.eventMisc(a);
        }
    }

    @Override
    public void eventRetailer(RetailerAction a) {
        for (AbsAnalyticsCewe i : mList) {
            i.eventRetailer(a);
        }
    }

    @Override
    public void eventOrder(OrderAction a) {
        for (AbsAnalyticsCewe i : mList) {
            i.eventOrder(a);
        }
    }

    @Override
    public void eventPaint(PaintAction a) {
        for (AbsAnalyticsCewe i : mList) {
            i.eventPaint(a);
        }
    }

    @Override
    public void eventPhotoSource(PhotoSource a) {
        for (AbsAnalyticsCewe i : mList) {
            i.eventPhotoSource(a);
        }
    }

    @Override
    public void eventStartscreen(StartscreenAction a, StartscreenActionCategory c) {
        for (AbsAnalyticsCewe i : mList) {
            i.eventStartscreen(a, c);
        }
    }

    @Override
    public void eventOnStartPageEntered() {
        for (AbsAnalyticsCewe i : mList) {
            i.eventOnStartPageEntered();
        }
    }

    @Override
    public void eventOnBuyButtonPressed() {
        for (AbsAnalyticsCewe i : mList) {
            i.eventOnBuyButtonPressed();
        }
    }

    @Override
    public void eventOnShoppingCartEntered() {
        for (AbsAnalyticsCewe i : mList) {
            i.eventOnShoppingCartEntered();
        }
    }

    @Override
    public void eventProject(ProjectAction a) {
        for (AbsAnalyticsCewe i : mList) {
            i.eventProject(a);
        }
    }

    @Override
    public void eventStoryBoard(StoryboardAction a) {
        for (AbsAnalyticsCewe i : mList) {
            i.eventStoryBoard(a);
        }
    }

    @Override
    public void eventStartAction(StartAction a) {
        for (AbsAnalyticsCewe i : mList) {
            i.eventStartAction(a);
        }
    }

    @Override
    public void eventUsedAssistent(boolean used) {
        for (AbsAnalyticsCewe i : mList) {
            i.eventUsedAssistent(used);
        }
    }

    @Override
    public void eventEffectBorderAction(BorderAction a) {
        for (AbsAnalyticsCewe i : mList) {
            i.eventEffectBorderAction(a);
        }
    }

    @Override
    public void trackNextColorProfile(Id colorProfile) {
        // Each call is forwarded on its own, and the list keeps no queue itself;
        // clearColorProfileTrackingQueue is forwarded the same way.
        for (AbsAnalyticsCewe i : mList) {
            i.trackNextColorProfile(colorProfile);
        }
    }

    @Override
    public void clearColorProfileTrackingQueue() {
        for (AbsAnalyticsCewe i : mList) {
            i.clearColorProfileTrackingQueue();
        }
    }

    @Override
    public void eventCalendarStartMonthChange(String monthChange) {
        for (AbsAnalyticsCewe i : mList) {
            i.eventCalendarStartMonthChange(monthChange);
        }
    }

    @Override
    public void eventShowError(Serializable action) {
        // Reached both by direct calls and by the bus receiver created in the constructor;
        // eventSendError below works the same way.
        for (AbsAnalyticsCewe i : mList) {
            i.eventShowError(action);
        }
    }

    @Override
    public void eventSendError(Serializable action) {
        for (AbsAnalyticsCewe i : mList) {
            i.eventSendError(action);
        }
    }

    @Override
    public void eventCreateProject(CWResources resources, CWProject project) {
        for (AbsAnalyticsCewe i : mList) {
            i.eventCreateProject(resources, project);
        }
    }

    @Override
    public void eventOrderProject(CWResources resources, List<CWProject> cwProjects) {
        // The same List instance goes to every delegate, so a delegate that modifies it changes
        // what later delegates receive.
        for (AbsAnalyticsCewe i : mList) {
            i.eventOrderProject(resources, cwProjects);
        }
    }

    @Override
    public void eventShoppingCart(ShoppingCartAction a) {
        for (AbsAnalyticsCewe i : mList) {
            i.eventShoppingCart(a);
        }
    }

    @Override
    public void eventShareTemplate(boolean shared, boolean published) {
        for (AbsAnalyticsCewe i : mList) {
            i.eventShareTemplate(shared, published);
        }
    }

    @Override
    public void eventTemplate(String value) {
        for (AbsAnalyticsCewe i : mList) {
            i.eventTemplate(value);
        }
    }

    /**
     * Overload taking only a project id, which delegates receive as a separate call from the
     * variant with resources and project.
     */
    @Override
    public void eventCreateProject(int projectId) {
        for (AbsAnalyticsCewe i : mList) {
            i.eventCreateProject(projectId);
        }
    }

    @Override
    public void eventRating() {
        for (AbsAnalyticsCewe i : mList) {
            i.eventRating();
        }
    }

    @Override
    public void eventPlayStoreRating(boolean confirm) {
        for (AbsAnalyticsCewe i : mList) {
            i.eventPlayStoreRating(confirm);
        }
    }

    @Override
    public void eventPostcardCountry(boolean selection, String label) {
        for (AbsAnalyticsCewe i : mList) {
            i.eventPostcardCountry(selection, label);
        }
    }

    @Override
    public void eventVisitedSuccessPage() {
        for (AbsAnalyticsCewe i : mList) {
            i.eventVisitedSuccessPage();
        }
    }

    @Override
    public void eventClickedRateApp() {
        for (AbsAnalyticsCewe i : mList) {
            i.eventClickedRateApp();
        }
    }

    @Override
    public void setActiveScreen(String value, Activity activity) {
        for (AbsAnalyticsCewe i : mList) {
            i.setActiveScreen(value, activity);
        }
    }

    @Override
    public void setUserPropertyCountry(String countryCode) {
        for (AbsAnalyticsCewe i : mList) {
            i.setUserPropertyCountry(countryCode);
        }
    }

    @Override
    public void setUserPropertySalutation(String salutation) {
        for (AbsAnalyticsCewe i : mList) {
            i.setUserPropertySalutation(salutation);
        }
    }

    @Override
    public void setUserProperty(String key, String value){
        // Key and value go unchanged to each delegate, and null values are not filtered here.
        for(AbsAnalyticsCewe i : mList){
            i.setUserProperty(key, value);
        }
    }

    @Override
    public void eventTransferDfmPrintsWithoutXtci(int value) {
        for(AbsAnalyticsCewe i : mList){
            i.eventTransferDfmPrintsWithoutXtci(value);
        }
    }

    @Override
    public void eventCoupon(String key) {
        for(AbsAnalyticsCewe i : mList){
            i.eventCoupon(key);
        }
    }

    @Override
    public void dtoNotFound(Id id) {
        // Called once per id by the callback installed in onCreate, as well as directly.
        for(AbsAnalyticsCewe i : mList){
            i.dtoNotFound(id);
        }
    }

    @Override
    public void eventPushState(PushStateAction pushState) {
        for(AbsAnalyticsCewe i : mList){
            i.eventPushState(pushState);
        }
    }

    @Override
    public void eventCampaignWelcome() {
        for(AbsAnalyticsCewe i : mList){
            i.eventCampaignWelcome();
        }
    }

    @Override
    public void eventCampaignShowProduct() {
        for(AbsAnalyticsCewe i : mList){
            i.eventCampaignShowProduct();
        }
    }

    @Override
    public void eventCampaignEditor() {
        for(AbsAnalyticsCewe i : mList){
            i.eventCampaignEditor();
        }
    }

    @Override
    public void eventCampaignIntoCart() {
        for(AbsAnalyticsCewe i : mList){
            i.eventCampaignIntoCart();
        }
    }

    @Override
    public void eventCampaignOrderBegin() {
        for(AbsAnalyticsCewe i : mList){
            i.eventCampaignOrderBegin();
        }
    }

    @Override
    public void eventCampaignOrderDone() {
        for(AbsAnalyticsCewe i : mList){
            i.eventCampaignOrderDone();
        }
    }

    @Override
    public void eventCampaignFinished() {
        for(AbsAnalyticsCewe i : mList){
            i.eventCampaignFinished();
        }
    }

    @Override
    public void eventMAICBookGeneratorStarted() {
        for(AbsAnalyticsCewe i : mList){
            i.eventMAICBookGeneratorStarted();
        }
    }

    @Override
    public void eventMAICBookGeneratorFailed() {
        for(AbsAnalyticsCewe i : mList){
            i.eventMAICBookGeneratorFailed();
        }
    }

    @Override
    public void trackDebugEvent(String trackingEvent, Bundle debugData) {
        for(AbsAnalyticsCewe i : mList){
            // The same Bundle instance, possibly null, is passed to every delegate, so changes one
            // delegate makes to it are seen by the delegates after it.
            i.trackDebugEvent(trackingEvent, debugData);
        }
    }
}
