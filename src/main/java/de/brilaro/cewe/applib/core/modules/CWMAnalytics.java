package de.brilaro.cewe.applib.core.modules;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.AnalyticsAdjust;
import de.brilaro.cewe.applib.core.analytics.AnalyticsDelegateList;
import de.brilaro.cewe.applib.core.analytics.AnalyticsFireBase;
import de.brilaro.cewe.applib.core.analytics.AnalyticsLogger;
import de.brilaro.cewe.applib.core.analytics.AnalyticsXTCI;
import de.brilaro.core.app.Build;
import de.brilaro.core.app.ModuleDependency;

import java.io.File;

import std.services.ServiceContainer;
import std.services.Services;

/**
 * Module that sets up the app's analytics: one list forwarding every event to the tracking
 * backends (Firebase, Adjust), the XTCI video tracking and, for debug builds, the log. The
 * tracking backends are left out while the user has switched tracking off.
 */
public class CWMAnalytics extends CWModule {

	public static final String ID = CWMAnalytics.class.getName();

	private final ServiceCacheObserver mCacheObserver;
	private final Build mBuild;
	private final AbsApplicationCewe mApp;
	private final File mConfigFile;
	private AnalyticsDelegateList mAnalytics;
	private ServiceContainer.DeclaredModule mRef;

	public CWMAnalytics(ServiceCacheObserver cacheObserver, Build build, AbsApplicationCewe app, File configFile, ModuleDependency... deps) {
		super(ID, deps);
		mCacheObserver = cacheObserver;
		mBuild = build;
		mApp = app;
		mConfigFile = configFile;
	}

	/**
	 * Also called without a manager (null) when analytics is needed before the modules start.
	 */
	@Override
	public synchronized void cwModuleCreate(CWModuleManager manager) throws CriticalModuleException {
		if (mAnalytics != null) {
			return;
		}
		AnalyticsDelegateList analytics = new AnalyticsDelegateList();
		if (isTrackingEnabled()) {
			analytics.addAnalytics(new AnalyticsFireBase());
			analytics.addAnalytics(new AnalyticsAdjust());
		}
		analytics.addAnalytics(new AnalyticsXTCI());
		if (mBuild == null || mBuild.getTarget() != Build.Target.RELEASE) {
			analytics.addAnalytics(new AnalyticsLogger());
		}
		analytics.onCreate(mApp);
		mAnalytics = analytics;
		// the application learns of the analytics by its service, the activities of this module
		mRef = Services.provide(mApp, analytics, this);
		mRef.start();
	}

	/**
	 * The stored choice of the user (see CWMConfiguration's TRACKING_ENABLED), on by default.
	 */
	private boolean isTrackingEnabled() {
		SharedPreferencesConfig config = SharedPreferencesConfig.getInstance();
		if (config == null || !config.getKeys().contains(CWMConfiguration.CWCConfigPhotoworld.TRACKING_ENABLED)) {
			return true;
		}
		return config.getEntry(CWMConfiguration.CWCConfigPhotoworld.TRACKING_ENABLED).getBoolean(true);
	}

	public synchronized AbsAnalyticsCewe getAnalytics() {
		return mAnalytics;
	}

	/**
	 * Adds or removes the tracking backends.
	 */
	public synchronized void setTrackingEnabled(boolean enabled) {
		if (mAnalytics == null) {
			return;
		}
		if (enabled) {
			if (!mAnalytics.containsAnalytics(AnalyticsFireBase.class)) {
				AbsAnalyticsCewe firebase = new AnalyticsFireBase();
				firebase.onCreate(mApp);
				mAnalytics.addAnalytics(firebase);
			}
			if (!mAnalytics.containsAnalytics(AnalyticsAdjust.class)) {
				AbsAnalyticsCewe adjust = new AnalyticsAdjust();
				adjust.onCreate(mApp);
				mAnalytics.addAnalytics(adjust);
			}
		} else {
			mAnalytics.removeAnalytics(AnalyticsFireBase.class);
			mAnalytics.removeAnalytics(AnalyticsAdjust.class);
		}
	}

	@Override
	protected synchronized void cwModuleDestroy(CWModuleManager manager) {
		if (mRef != null) {
			mRef.remove();
			mRef = null;
		}
		if (mAnalytics != null) {
			mAnalytics.clear();
			mAnalytics = null;
		}
	}
}
