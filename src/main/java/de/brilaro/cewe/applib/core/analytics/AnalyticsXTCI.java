/*
 * Analytics backend whose only active event is eventH264VideoOrdered, which registers an "h264"
 * feature with an XTCIService for this device. onCreate does not fetch the service directly. It
 * listens on the application's module manager and captures the service once the CWMXTCIService
 * module finishes initialising. Until then, or if the manager is null, mXTCI stays null and H.264
 * events are dropped silently. All other callbacks do nothing.
 */
package de.brilaro.cewe.applib.core.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Build;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.core.app.AbsModuleManager;
import de.brilaro.core.app.IModule;
import de.brilaro.core.io.UtilHash;

import org.slf4j.LoggerFactory;

public class AnalyticsXTCI extends AbsAnalyticsCewe {


    /**
     * Written only by the module-init listener; null means the service module has not completed
     * initialisation yet.
     */
    private XTCIService mXTCI;


    @Override
    public void onCreate(Application app) {
        // Assumes the Application passed in is an AbsApplicationCewe; any other type throws
        // ClassCastException here.
        AbsApplicationCewe ce = (AbsApplicationCewe) app;
        if (ce.getCEWEModuleManager() != null) {
            ce.getCEWEModuleManager().registerModuleListener(new AbsModuleManager.ModuleListener() {
                @Override
                public void onModuleInitStarted(AbsModuleManager<?> manager, IModule module) {
                }

                @Override
                public void onModuleInitComplete(AbsModuleManager<?> manager, IModule module) {
                    // Only the module with the service's id is downcast and used; completion of
                    // every other module is ignored.
                    if (module.getId() == CWMXTCIService.ID) {
                        CWMXTCIService xtciModule = (CWMXTCIService) module;
                        mXTCI = xtciModule.getXTCI();
                    }
                }
            });
        }
    }

    @Override
    public void eventActivityResume(Activity act) {
    }

    @Override
    public void eventActivityPause(Activity act) {
    }

    @Override
    public void reset() {
    }

    @Override
    public void eventCampaign(String cref) {
    }

    @Override
    public void eventPartnerSelection(int amount, PartnerSelectionType type) {
    }

    @Override
    public void eventNetworkProblem(Throwable t) {
    }

    @Override
    public void eventDFMSuccess(int count) {
    }

    @Override
    public void eventXTCIOrderSuccess(XTCIFulfillmentProcessor.PurchaseResult results) {
    }

    @Override
    public void eventVisitedSuccessPage() {
    }

    @Override
    public void eventClickedRateApp() {
    }


    @Override
    public void eventH264VideoOrdered() {
        if (mXTCI != null) {
            String serial = Build.SERIAL;
            // The device serial goes through UtilHash.getSHA1 before it is sent. When Build.SERIAL
            // is null, the literal "NULL" is hashed instead, so all such devices share one
            // identifier.
            String identifier = UtilHash.getSHA1(serial != null ? serial : "NULL");
            try {
                mXTCI.registerFeature(identifier, "h264");
                LoggerFactory.getLogger(getClass()).warn("tracked h264 usage with success");
            } catch (XTCIException | XTCIServiceException e) {
                LoggerFactory.getLogger(getClass()).warn("failed to log h264 to xtci ", e);
            }
        }
    }
}
