/*
 * Sets up the Fotowelt main activity by declaring service modules in the activity's service
 * container and chaining start-up work on which services are running. initModules exports a
 * UIController, registers app drawables once the data source pool runs, adds the Fotowelt URI
 * parser, runs the base modules, and then declares and starts the start-screen categories service.
 * It calls initEventHandler last. That method shows a wait state and queues work for when
 * CWMFinish and resource wizard compacting are running. The first screen is then chosen on a
 * background task from the intent URI, a sticky DFM order, restored state or configuration.
 */
package de.brilaro.cewe.cewefotowelt;

import static de.brilaro.core.concurrent.Forked.fork;
import static std.services.ServiceContainer.ServiceStatus.Running;
import static std.services.ServiceDSL.ifExport;
import static std.services.Services.runOnce;

import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.brilaro.datasource.androidresource.DataSourceAndroidRes;

import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.app2.service.ServiceAndroidCrashUI;
import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.IActivityCewe;
import de.brilaro.cewe.applib.core.analytics.campaigns.ICampaignProvider;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMFinish;
import de.brilaro.cewe.applib.core.modules.CeweUriParser;
import de.brilaro.cewe.applib.core.modules.ResourcesWizCompacter;
import de.brilaro.cewe.applib.core.ui.dialog.CWInternetErrorCallback;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.appsetup.SetupProgress;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_Wait;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.utils.googlePhotosMigration.GooglePhotosMigrationUI;
import de.brilaro.cewe.applib.postcard.ui.task.style.UIS_Style;
import de.brilaro.cewe.applib.print.applib_print;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.DfmOrderManager;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.UIS_DfmStickyCode;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.model.DfmOrder;
import de.brilaro.cewe.applib_book.applib_book;
import de.brilaro.cewe.cewefotowelt.Analytics.FotoweltCampaignProvider;
import de.brilaro.cewe.cewefotowelt.modules.CeweUriParserFotowelt;
import de.brilaro.cewe.cewefotowelt.service.ServiceStartScreenCategories;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.ProjectSpecificsFotowelt;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.resources.module.CWMResourcesUpdateXTCIData;
import de.brilaro.core.lang.InterruptedRuntimeException;

import java.util.logging.Logger;

import org.slf4j.LoggerFactory;

import std.Procedure;
import std.RefObject;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DataSourcePool;
import std.services.ServiceDSL;
import std.services.Services;

public class ActivityCeweFotowelt extends AbsActivityCewe<ApplicationCeweFotowelt> implements IActivityCewe {
	public ActivityCeweFotowelt() {
		// Installs the postcard style renderer into a static hook of the developer console, so
		// each constructed activity instance sets it again.
		ViewManagementConsole.sRenderPostcardStyles = () -> UIS_Style.renderAllStyleTemplates();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initModules() {
		// Exports the UIController once ServiceAndroidCrashUI and DataSourcePool are up; activity
		// events and permissions are required inside the factory, so they must be provided by
		// then.
		getServiceContainer().declare(new ServiceDSL.Module() {
			ServiceDSL.require<ServiceActivityEvents<AbsActivityCewe>> activityEvents;
			ServiceDSL.require<ServicePermissions<AbsActivityCewe>> permissions;
			ServiceDSL.require<UIProperties> uiProperties;
			@ServiceDSL.After({ServiceAndroidCrashUI.class, DataSourcePool.class})
			ServiceDSL.export<UIController> create = () -> {
				// The controller is built inside main.ran and handed out through a RefObject
				// because the lambda cannot assign a local; ref.get() is read only after main.ran
				// returns.
				final RefObject<UIController> ref = new RefObject<>();
				try {
					main.ran(() -> {
						UIController controller = new UIController(activityEvents.require(), permissions.require());
						// Errors reported to the controller are logged as a warning and shown in
						// an exception dialog on this activity; the handler always returns true.
						controller.setErrorHandler(th -> {
							Logger.getLogger(ActivityCeweFotowelt.class.getName()).warning(String.format("Caught exception %s", th.getMessage()));
							DefaultFutureManager.showExceptionDialog(ActivityCeweFotowelt.this, th, null, null, null);
							return true;
						});
						ref.set(controller);
					});
				} catch (InterruptedException e) {
					// main.ran can throw InterruptedException, which the export lambda cannot
					// declare, so it is rethrown unchecked.
					throw new InterruptedRuntimeException(e);
				}
				return ref.get();
			};
		});

		// Once the DataSourcePool export is running, app drawables and raw resources are added to
		// the source manager's pool and given to ArtworkDrawer; the version code is passed both as
		// a number and as its string form.
		Services.runOnce(this, ifExport(DataSourcePool.class, Running), () -> {
			final DataSourceAndroidRes drawables = new DataSourceAndroidRes(getApplicationContext(), BuildConfig.VERSION_CODE, String.valueOf(BuildConfig.VERSION_CODE), R.drawable.class, R.raw.class);
			SourceManager.getDSP().add(drawables);
			ArtworkDrawer.setAppResources(drawables);
		});

		getServiceContainer().declare(new ServiceDSL.Module() {
			//registers the application specific CeweUriParser
			ServiceDSL.export<CeweUriParser> parser;
			ServiceDSL.require<ServiceActivityEvents<AbsActivityCewe>> events;

			{
				// The parser needs the activity events service at the moment it is created.
				parser = () -> new CeweUriParserFotowelt(events.require());
			}
		});
		// Runs after the Fotowelt parser module is declared and before the start-screen module,
		// which requires a UIController.
		super.initModules();

		// Of the modules declared here only this one is started explicitly; its export is ordered
		// after CWMResourcesUpdateXTCIData and wraps the UIController.
		getServiceContainer().declare(new ServiceDSL.Module() {
			@ServiceDSL.After(CWMResourcesUpdateXTCIData.class)
			ServiceDSL.export<ServiceStartScreenCategories> serviceStartScreenCategoriesexport;
			ServiceDSL.require<UIController> uiControllerrequire;
			ServiceDSL.require<ServiceActivityEvents<ActivityCeweFotowelt>> events;

			{
				serviceStartScreenCategoriesexport = () -> new ServiceStartScreenCategories(uiControllerrequire.require());
			}
		}).start();


		initEventHandler();

	}

	@Override
	protected void initEventHandler() {
		// On forward navigation into the first state, setup progress gets the module manager and
		// is started, and a UIS_Wait screen is returned.
		UIStates.setGoingForward(this, UIController.class, CWModuleManager.class, (controller, moduleManager) -> {
			SetupProgress.setModuleManager(moduleManager);
			SetupProgress.startOperation(false);
			return new UIS_Wait(controller, false);
		});


		new EventHandlerInitializer().init(ActivityCeweFotowelt.this);


		// Two nested waits, first for the lifecycle UIController and then for running
		// CWMAnalytics, before the default internet error callback is installed; the controller is
		// cast to the applib UIController that CWInternetErrorCallback takes.
		runOnce(this, de.brilaro.android.core.ui.lifecycle.UIController.class, uiController -> {
			runOnce(this, ifExport(CWMAnalytics.class, Running), CWMAnalytics.class, cwmAnalytics -> Dlg.setDefaultInternetErrorCallback(new CWInternetErrorCallback((de.brilaro.cewe.applib.core.ui.UIController) uiController)));
		});


		runOnce(this, ifExport(CWMFinish.class, Running), () -> {
		    // The Google Photos migration preparation runs on a forked thread instead of in the
		    // callback itself.
		    fork(() -> {
				try {
					GooglePhotosMigrationUI.doBackgroundPreparation(ActivityCeweFotowelt.this);
				} catch (InterruptedException e) {
					// interrupted: the preparation is skipped
				}
			});
		});
		runOnce(this, ifExport(CWMFinish.class, Running), CWMFinish.class, finish -> {
			// Print and book libraries are set up once CWMFinish is running.
			applib_print.setup(ActivityCeweFotowelt.this);
			applib_book.setup();
		});

		//CWMWizCompacting must be done before we continue to startscreen
		runOnce(this, ifExport(CWMFinish.class, Running), CWMFinish.class, finish -> {
			try {
				// The inner wait adds ResourcesWizCompactingDone and collects the parser,
				// controller, configuration and finish module; the outer wait keeps it from being
				// queued before CWMFinish runs.
				runOnce(this, ifExport(ResourcesWizCompacter.ResourcesWizCompactingDone.class, Running), CeweUriParser.class, UIController.class, CWMConfiguration.class, CWMFinish.class, (CnHParser, controller, configuration, wizloader) -> {
					// The first-screen decision runs as a background task and returns Result.none,
					// as it has no value to hand back.
					Task.create(Exec.inBackground(), () -> {
						// The saved start intent is put back and cleared, so it is applied only
						// once.
						if (mOriginalStartIntent.get() != null) {
							setIntent(mOriginalStartIntent.get());
							mOriginalStartIntent.set(null);
						}
						controller.notifySetupCeweIsDone();

						// Later URIs delivered to the parser stop setup progress and switch
						// forward to the state the intent URI names.
						CnHParser.registerCallback(new Procedure<Uri>() {
							@Override
							public void apply(Uri uri) {
								SetupProgress.stopOperation();
								CnHParser.switchUIStateFromIntentUri(UIStates.UIDirection.Forward, controller);
							}
						});

						// Priority for the first screen: a custom state from the intent URI, then
						// a sticky DFM order, then restored controller state, then the development
						// or normal start screen. For example, with no custom state, no sticky
						// order, restore returning false and development mode on, the development
						// screen is shown.
						if (CnHParser.hasCustomFirstUIS()) {
							SetupProgress.stopOperation();
							CnHParser.switchUIStateFromIntentUri(UIStates.UIDirection.Forward, controller);
						} else {

							DfmOrder order = DfmOrderManager.getLastStickyOrder(controller.getContext());
							if (order != null) {
								UIStates.setGoing(UIStates.UIDirection.Forward, controller, () -> {
									return new UIS_DfmStickyCode<UIController>(controller, order);
								});
							} else {
								// A true result means earlier state was restored, so no start
								// screen is chosen.
								if (!restoreUIController(controller)) {
									if (configuration.getPhotoworldConfiguration().isDevelopmentMode()) {
										ProjectSpecifics.switchToUISDevelopment(UIStates.UIDirection.Forward, controller);
									} else {
										ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Forward, controller);
									}
								}
							}
						}


						return Result.none();
					});
				});
			} catch (IllegalStateException e) {
				LoggerFactory.getLogger(getClass()).info("activity is already gone, which may be normal: ", e);
			}
		});
	}


	@Override
	protected ProjectSpecifics.IProjectSpecifics getProjectSpecifics() {
		// A new ProjectSpecificsFotowelt is made on each call.
		return new ProjectSpecificsFotowelt();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	@Override
	public ICampaignProvider getCampaignProvider() {
		return FotoweltCampaignProvider.getInstance();
	}

	@Override
	public String getPrefixForCrashReporter() {
		// Fixed prefix that marks this app's crash reports.
		return "CFWA";
	}
}
