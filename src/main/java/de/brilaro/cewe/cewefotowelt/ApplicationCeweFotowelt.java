/*
 * Configures the Fotowelt application by building the list of CEWE modules, where ModuleDependency
 * arguments name the module IDs each one waits for, and by supplying build details to the base
 * application. Two anonymous module subclasses publish themselves in the service container when
 * created and withdraw on reset or destroy, so activity services such as the start-screen
 * categories can wait on them. onCreate installs the event box and project specifics before the
 * base onCreate runs.
 */
package de.brilaro.cewe.cewefotowelt;

import android.content.Context;

import de.brilaro.applib.eventbox.applib_eventbox;
import de.brilaro.cewe.app.CWConfigAbstraction;
import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.IApplicationCewe;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCache;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.modules.CWMFinish;
import de.brilaro.cewe.applib.core.modules.CWMFonts;
import de.brilaro.cewe.applib.core.modules.CWMFulfillment;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.modules.CWMResourcesPrefetch;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.modules.ServiceCacheObserver;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.utils.push.FirebasePushManager;
import de.brilaro.cewe.cewefotowelt.ui.task.ProjectSpecificsFotowelt;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.DesignTests;
import de.brilaro.cewe.resources.Version;
import de.brilaro.cewe.resources.module.CWMResourcesUpdateXTCIData;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.ShippingGroup;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

import std.services.ServiceContainer;
import std.services.Services;

public class ApplicationCeweFotowelt extends AbsApplicationCewe implements IApplicationCewe {

	@Override
	protected CWMAnalytics createAnalytics(ServiceCacheObserver observer) {
		// Analytics reads the same configuration file as CWMConfiguration and takes its build
		// constant from GlobalConfig.
		File configFile = getConfigurationFile();
		return new CWMAnalytics(observer, GlobalConfig.BUILD, this, configFile);
	}

	@Override
	protected List<CWModule> configureCEWE(ServiceCacheObserver serviceCacheObserver, CWConfigAbstraction cwAbstraction) {

		File configFile = getConfigurationFile();

		// Dependencies come from ModuleDependency arguments, not list position:
		// CWMResourcesPrefetch is added before CWMFonts, which it waits for.
		List<CWModule> factories = new ArrayList<CWModule>();

		factories.add(createAnalytics(serviceCacheObserver));

		factories.add(new CWMConfiguration(this, configFile, cwAbstraction));

		//nur hier der cache so frueh
		factories.add(new CWMCache(serviceCacheObserver, new ModuleDependency(de.brilaro.cewe.app.modules.CWMConfiguration.ID)));


		// The resource module gets the bundled database's zip name, file name, MD5, size and
		// compressed size from Version.
		factories.add(new CWMResources(this, new de.brilaro.cewe.resources.module.CWMResources.ResourceDatabase(
				Version.getZipFilename(),
				Version.getDatabaseFilename(),
				Version.getDatabaseMD5(),
				Version.getDatabaseSize(),
				Version.getDatabaseCompressedSize()),
				null));

		factories.add(new CWMResourcesPrefetch(this, new ModuleDependency(de.brilaro.cewe.resources.module.CWMResources.ID), new ModuleDependency(CWMFonts.ID)));
		factories.add(new CWMCustomization(getApplicationContext(), new ModuleDependency(de.brilaro.cewe.resources.module.CWMResources.ID), new ModuleDependency(CWMAnalytics.ID)));

		factories.add(new CWMFonts(this, new ModuleDependency(de.brilaro.cewe.resources.module.CWMResources.ID)));
		// Setup gets the photobook shipping group ID and waits on configuration and customization.
		factories.add(new CWMSetup(this, ShippingGroup.PHOTOBOOK.getId(), new ModuleDependency(de.brilaro.cewe.app.modules.CWMConfiguration.ID), new ModuleDependency(CWMCustomization.ID)));
		// The cart is tied to the CWMWorkspace class and the workspace ID instead of a
		// ModuleDependency.
		factories.add(new CWMCart(this, CWMWorkspace.class, AbsCWMWorkspace.ID));
		factories.add(new CWMXTCIService(getReloadableResourceCache(), new ModuleDependency(CWMSetup.ID), new ModuleDependency(de.brilaro.cewe.resources.module.CWMResources.ID)) {

			// Handle of the service this module publishes; null while nothing is published.
			ServiceContainer.DeclaredModule mService = null;

			@Override
			protected void cwModuleCreate(CWModuleManager manager) {
				try {
					super.cwModuleCreate(manager);
					if(mService != null) {
						mService.remove();
						mService = null;
					}
					mService = Services.provide(ApplicationCeweFotowelt.this, this);
					mService.start();
				} finally {
					manager.getModule(de.brilaro.cewe.resources.module.CWMResources.class).getFactory().getArticleProvider().setXTCI(this);
				}
			}

			// Reset and destroy both withdraw the published service and clear the handle.
			@Override
			public void reset(CWModuleManager manager) {
				super.reset(manager);
				if(mService != null) {
					mService.remove();
					mService = null;
				}
			}

			@Override
			public void onModuleDestroy(CWModuleManager manager) {
				super.onModuleDestroy(manager);
				if(mService != null) {
					mService.remove();
					mService = null;
				}
			}

			@Override
			public XTCIService getXTCI() {
				return super.getXTCI();
			}

			@Override
			public String getInitialPushToken() {
				// A push token is looked up only when a UIController instance exists; otherwise,
				// and after a failed lookup, null is returned.
				UIController ui = UIController.getInstance(ApplicationCeweFotowelt.this);
				if (ui != null) {
					try {
						return FirebasePushManager.getPushToken(ui.getContext());
					} catch (ExecutionException e) {
						LoggerFactory.getLogger(FirebasePushManager.class).error("failed to init xtci service push token on first try", e);
					} catch (InterruptedException e) {
						// The interrupt flag is restored and the method falls through to return
						// null.
						Thread.currentThread().interrupt();
					}
				}

				return null;
			}
		});
		// The workspace waits on resources, customization and the XTCI service.
		factories.add(new CWMWorkspace(this, new ModuleDependency(de.brilaro.cewe.resources.module.CWMResources.ID), new ModuleDependency(CWMCustomization.ID), new ModuleDependency(CWMXTCIService.ID)));

		factories.add(new CWMResourcesUpdateXTCIData() {
			ServiceContainer.DeclaredModule mService = null;

			// the start screen's categories wait for the updated XTCI data
			@Override
			protected void cwModuleCreate(CWModuleManager manager) throws CriticalModuleException {
				super.cwModuleCreate(manager);
				// The old handle is removed without being nulled, because the next line overwrites
				// it.
				if (mService != null) mService.remove();
				mService = Services.provide(ApplicationCeweFotowelt.this, this);
				mService.start();
			}

			// Withdraws and clears on reset and destroy, as the XTCI module does.
			@Override
			public void reset(CWModuleManager manager) {
				super.reset(manager);
				if (mService != null) {
					mService.remove();
					mService = null;
				}
			}

			@Override
			public void onModuleDestroy(CWModuleManager manager) {
				super.onModuleDestroy(manager);
				if (mService != null) {
					mService.remove();
					mService = null;
				}
			}
		});

		factories.add(new CWMFulfillment(this));
		// Finish waits on fonts, cart and fulfillment; the activity's start-up work waits for
		// CWMFinish to be running.
		factories.add(new CWMFinish(
				this,
				new ModuleDependency(CWMFonts.ID),
				new ModuleDependency(CWMCart.ID),
				new ModuleDependency(CWMFulfillment.ID)
		));

		return factories;
	}


	@Override
	protected JSONObject describeBuildConfig() {
		// Collects BuildConfig constants under fixed keys; the key repoversion holds REPOREVISION.
		JSONObject res = new JSONObject();
		res.put("debug", BuildConfig.DEBUG);

		res.put("application_id", BuildConfig.APPLICATION_ID);

		res.put("build_type", BuildConfig.BUILD_TYPE);

		res.put("flavor", BuildConfig.FLAVOR);
		res.put("version_code", BuildConfig.VERSION_CODE);
		res.put("version_name", BuildConfig.VERSION_NAME);

		res.put("appstore", BuildConfig.APPSTORE);
		res.put("branch", BuildConfig.BRANCH);
		res.put("build_date", BuildConfig.BUILDDATE);
		res.put("build_repoid", BuildConfig.BUILDREPOID);
		res.put("host", BuildConfig.HOST);
		res.put("projects_folder", BuildConfig.PROJECTS_FOLDER);
		res.put("repoversion", BuildConfig.REPOREVISION);
		res.put("shortrepoversion", BuildConfig.SHORTREPOREVISION);

		return res;
	}

	@Override
	protected int getBlobStoreVersion() {
		// The blob store version comes from GlobalConfig.
		return GlobalConfig.BLOB_STORE_VERSION;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}

	@Override
	public String getCEWEVersionName() {
		return GlobalConfig.getCEWE_VERSION_NAME();
	}

	@Override
	public void onCreate() {
		// The event box and Fotowelt project specifics are set before super.onCreate, so they are
		// in place while the base class starts up.
		applib_eventbox.init(this);
		ProjectSpecifics.setInstance(new ProjectSpecificsFotowelt());
		super.onCreate();

		/**
		 * make sure cheats are enabled
		 */
		DesignTests.initCheatCodes();

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	@Override
	public String getBuildPackageName() {
		// The package name reported is the build's application ID.
		return BuildConfig.APPLICATION_ID;
	}

	@Override
	public String getBuildFlavor() {
		return BuildConfig.FLAVOR;
	}

	@Override
	public int getAppNameResource() {
		return R.string.app_name;
	}

	@Override
	public String getBuildAppstore() {
		return BuildConfig.APPSTORE;
	}
}
