/*
 * Analytics backend that writes each event as a TRACE message through an SLF4J logger named after
 * the runtime class and sends nothing anywhere else. The logger is its only state, so the
 * callbacks can be called in any order. Success-page visits, rate-app clicks and reset produce no
 * output.
 */
package de.brilaro.cewe.applib.core.analytics;

import android.app.Activity;
import android.app.Application;

import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsLogger extends AbsAnalyticsCewe {

    /**
     * Obtained once in the constructor; because it uses getClass(), a subclass logs under its own
     * class name.
     */
    private Logger mLogger;


    public AnalyticsLogger() {
        mLogger = LoggerFactory.getLogger(getClass());
    }

    @Override
    public void onCreate(Application app) {
        mLogger.trace("onCreate {}", app);
    }

    @Override
    public void eventActivityResume(Activity act) {
        mLogger.trace("eventActivityResume {}", act);
    }

    @Override
    public void eventActivityPause(Activity act) {
        mLogger.trace("eventActivityPause {}", act);
    }

    @Override
    public void reset() {

    }

    @Override
    public void eventCampaign(String cref) {
        mLogger.trace("eventCampaign {}", cref);
    }

    @Override
    public void eventPartnerSelection(int amount, PartnerSelectionType type) {
        mLogger.trace("eventPartnerSelection {} by {}", amount, type);
    }

    @Override
    public void eventNetworkProblem(Throwable t) {
        mLogger.trace("eventNetworkProblem {}", t);
    }

    @Override
    public void eventDFMSuccess(int count) {
        mLogger.trace("eventDFMSuccess {}", count);
    }

    @Override
    public void eventXTCIOrderSuccess(XTCIFulfillmentProcessor.PurchaseResult results) {
        // A null result logs nothing. Otherwise there is one trace line per purchase, showing only
        // its bill sum, so an order with two purchases gives two lines.
        if (results != null) {
            for (XTCIFulfillmentProcessor.XTCIPurchase r : results.getPurchases()) {
                mLogger.trace("eventXTCIOrderSuccess {}", r.getBillSum());
            }
        }
    }

    @Override
    public void eventVisitedSuccessPage() {

    }

    @Override
    public void eventH264VideoOrdered() {
        mLogger.trace("eventH264VideoOrdered");
    }

    @Override
    public void eventClickedRateApp() {

    }
}
