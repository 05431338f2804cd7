/*
 * Holds back the completion of its own creation until first-run setup is finished. If the stored
 * setup flag is already set, creation refreshes the language and returns at once. Otherwise it
 * starts a service-container handle and blocks on a future that setupFinished completes. The
 * static finishSetup writes key account, country, language and client version through the
 * configuration delegate, marks setup complete, commits, and reports the partner selection to
 * analytics. CWCSetup exposes the "setup" configuration section: the setup and migration flags,
 * the device language and the locale-derived country.
 */
package de.brilaro.cewe.applib.core.modules;

import android.app.Application;
import android.content.Context;

import de.brilaro.cewe.app.AbsCWConfigAbstraction;
import de.brilaro.cewe.app.CWConfigAbstraction;
import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.app.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.AppLibSpecificsFactory;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.scheduler.Scheduler;
import de.brilaro.cewe.applib.core.ui.task.UtilCountrySelection;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.concurrent.ConditionalBoolean;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.i18n.CountryCode;

import java.io.IOException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.services.ServiceContainer;
import std.services.Services;

public class CWMSetup extends CWModule {

    public static final String ID = CWMSetup.class.getName();
    private CWCSetup mConfiguration;
    private Application mApplication;
    private CWMConfiguration mConfigModule;
    private ServiceContainer.DeclaredModule mRef;
    private Logger mLogger = LoggerFactory.getLogger(getClass());
    private SettableFuture<Void> mSetupComplete;
    /**
     * Set on both paths of cwModuleCreate: true when setup was already complete, false before
     * waiting.
     */
    private ConditionalBoolean mWasSetup = new ConditionalBoolean();
    /**
     * Written as the multicustomer shipping group on every create, whichever path follows.
     */
    private int mDefaultMCShippingGroup;

    public CWMSetup(Application app, int defaultMCShippingGroup, ModuleDependency... modules) {
        super(ID, modules);
        mApplication = app;
        mDefaultMCShippingGroup = defaultMCShippingGroup;
    }

    public void commit() throws IOException {
        mConfigModule.commit();
    }

    @Override
    protected void cwModuleCreate(CWModuleManager moduleManager) throws CriticalModuleException {
        // A fresh future on each create, so a setupFinished from an earlier run cannot release a
        // later wait.
        mSetupComplete = SettableFuture.create();
        CWMConfiguration configModule = moduleManager.getModule(CWMConfiguration.class);
        mConfiguration = new CWCSetup(configModule.getConfigDelegate());
        mConfigModule = moduleManager.getModule(CWMConfiguration.class);


        CWCXTCIService xtciConfig = new CWCXTCIService(mConfiguration);
        xtciConfig.setMulticustomerShippingGroup(mDefaultMCShippingGroup);

        if (mConfiguration.isSetupComplete()) {
            // The language is taken from the active locale on every start with completed setup; on
            // the pending path, finishSetup sets it instead.
            xtciConfig.setLanguage(UtilCountrySelection.getActiveLocale(mApplication).getLanguage());
            mLogger.info("nothing to do, setup is complete");
            Scheduler.scheduleCompaction(mApplication);
            mWasSetup.set(true);
            return;
        }

        mWasSetup.set(false);
        // The handle is obtained only while setup is pending, so on the completed path mRef stays
        // null and destroy skips it.
        mRef = Services.provide((AbsApplicationCewe) mApplication, this);
        mRef.start();
        try {
            mLogger.info("waiting for setupComplete notification");
            // Blocks the thread running cwModuleCreate until setupFinished is called. A failed or
            // interrupted wait becomes CriticalModuleException, and compaction is then not
            // scheduled.
            mSetupComplete.get();
        } catch (Exception e) {
            throw new CriticalModuleException(e);
        }

        Scheduler.scheduleCompaction(mApplication);
    }

    /**
     * False means setup was still pending when the module was created, even if it has finished
     * since.
     */
    public boolean wasSetupComplete() throws InterruptedException {
        return mWasSetup.get();
    }

    public CWCSetup getConfiguration() {
        return mConfiguration;
    }

    @Override
    protected void cwModuleDestroy(CWModuleManager app) {
        if (mRef != null) {
            mRef.remove();
        }
    }

    /**
     * mSetupComplete exists only after cwModuleCreate has run; completing it lets the waiting
     * create continue.
     */
    public void setupFinished() {
        mSetupComplete.set(null);
    }

    public static void finishSetup(
            final Context context,
            final CWModuleManager moduleManager,
            final int keyAccount,
            final CountryCode country,
            final AbsAnalyticsCewe.PartnerSelectionType partnerSelectionType) throws IOException {

        // The values below go through the configuration delegate and are persisted by the commit
        // that follows.
        final String lang = UtilCountrySelection.getActiveLocale(context).getLanguage();
        final CWConfigAbstraction configDelegate = moduleManager.getModule(CWMConfiguration.class).getConfigDelegate();
        final CWCXTCIService xtciDelegate = new CWCXTCIService(configDelegate);
        xtciDelegate.setKeyaccount(keyAccount);
        xtciDelegate.setCountry(country.getAlpha2());
        xtciDelegate.setLanguage(lang);
        xtciDelegate.setClientVersion(AppLibSpecificsFactory.getAppSpecifics().getCEWEVersionName());
        final CWCSetup setup = new CWCSetup(configDelegate);
        // The flag is set before the commit, so the next launch takes the fast path in
        // cwModuleCreate.
        setup.setSetupComplete(true);
        moduleManager.getModule(CWMConfiguration.class).commit();

        // The analytics event is sent only after the commit, so setup stays persisted even if this
        // call throws.
        moduleManager.getModule(CWMAnalytics.class).getAnalytics().eventPartnerSelection(keyAccount, partnerSelectionType);
    }

    public static class CWCSetup extends AbsCWConfigAbstraction {

        public static final String SETUP_COMPLETE_FLAG = "SETUP_COMPLETE_FLAG";
        public static final String WORKSPACE_MIGRATE_COMPLETE_FLAG = "WORKSPACE_MIGRATE_COMPLETE_FLAG_V2";
        private static final String DEVICE_LANGUAGE = "device_language";
        private CWCXTCIService delegate;

        public CWCSetup(CWConfigAbstraction delegate) {
            super(delegate);
            this.delegate = new CWCXTCIService(delegate);
            init();
            // Overwritten with the current default language each time a CWCSetup is built, so it
            // reflects the latest construction, not the moment setup finished.
            getEntry(DEVICE_LANGUAGE).setString(Locale.getDefault().getLanguage());
        }

        @Override
        protected Field[] getDeclaredFields() {
            // Both flags have no default; their getters treat a missing value as false.
            return new Field[]{
                    new Field(SETUP_COMPLETE_FLAG, null, boolean.class, "determines if the app setup has been completed already."),
                    new Field(WORKSPACE_MIGRATE_COMPLETE_FLAG, null, boolean.class, "determines if the app needs to check/perform a workspace migration from older versions.")
            };
        }

        @Override
        public String getAbstractionName() {
            return "setup";
        }

        public boolean isSetupComplete() {
            return getEntry(SETUP_COMPLETE_FLAG).getBoolean(false);
        }

        public void setSetupComplete(boolean value) {
            getEntry(SETUP_COMPLETE_FLAG).setBoolean(value);
        }

        public boolean isWorkspaceMigrateComplete() {
            return getEntry(WORKSPACE_MIGRATE_COMPLETE_FLAG).getBoolean(false);
        }

        public void setWorkspaceMigrateComplete(boolean value) {
            getEntry(WORKSPACE_MIGRATE_COMPLETE_FLAG).setBoolean(value);
        }

        public String getDeviceLanguage(){
            return getEntry(DEVICE_LANGUAGE).getString();
        }

        public Locale getLocale() {
            return delegate.getXTCIClientData().getLocale();
        }

        public CountryCode getCountryCode() {
            Locale l = getLocale();
            // A locale whose country is not a known code yields null here and makes this throw,
            // naming the locale.
            CountryCode code = CountryCode.getByCode(l.getCountry());
            if (code == null) {
                throw new RuntimeException("setup looks invalid, locale is " + l);
            }

            return code;
        }


    }
}
