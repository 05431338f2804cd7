/*
 * Wires the app's start-up steps to the activity's service container. Each Services.runOnce call
 * pairs a ServiceDSL.ifExport condition on a service being Running with a callback; the callback
 * receives the listed service types in order. One chain ends by providing WorkspaceMigrationDone,
 * and a second chain waits for that marker, then for XTCI and prefetching, before it starts
 * resource cleanup. Other callbacks start the partner selection, Omniture rule handling and
 * activity analytics. Notification channels and push are set up directly at the end of init.
 */
package de.brilaro.cewe.cewefotowelt;

import android.app.Activity;
import android.util.Log;

import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.AnalyticsOmniture;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.modules.CWMFinish;
import de.brilaro.cewe.applib.core.modules.CWMFonts;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.modules.ResourcesWizCompacter;
import de.brilaro.cewe.applib.core.modules.ServicePrefetchDLC;
import de.brilaro.cewe.applib.core.ui.task.UIS_CleanupCeweResources;
import de.brilaro.cewe.applib.core.ui.task.UtilCountrySelection;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_PartnerChoose;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_SetupComplete;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_WorkspaceMigrate;
import de.brilaro.cewe.applib.core.ui.views.LottieSplashKeepAliveManager;
import de.brilaro.cewe.applib.core.utils.LegacyWorkspaceHelper;
import de.brilaro.cewe.applib.core.utils.push.NotificationSetup;
import de.brilaro.cewe.applib.core.utils.push.TradingPartnerPushConfig;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.core.concurrent.Forked;

import java.io.IOException;
import java.util.Locale;

import org.slf4j.LoggerFactory;

import std.Lang;
import std.services.ServiceContainer;
import std.services.ServiceDSL;
import std.services.Services;

public class EventHandlerInitializer {
	/**
	 * Every block except the last two lines only registers callbacks, so the order of registration
	 * does not fix the order in which they run.
	 */
	public void init(final AbsActivityCewe cewe) {
		Services.runOnce(cewe, ServiceDSL.ifExport(CWMFinish.class, ServiceContainer.ServiceStatus.Running), UIController.class, CWMFinish.class, (controller, finish) -> {

			final CWMSetup setupModule      = controller.getCEWE().getModule(CWMSetup.class);

			// The flag is set even when no unsupported workspaces were found, so the check runs
			// only until a commit succeeds. If commit throws, the failure is only logged, and the
			// check can repeat on a later start.
			if (!setupModule.getConfiguration().isWorkspaceMigrateComplete()) {
				if (new LegacyWorkspaceHelper().areUnsupportedWorkspacesPresent()) {
					// The dialog is queued with runLater, so the flag is set and committed without
					// waiting for the user.
					main.runLater(() -> Dlg.buildMessage(cewe).setMessage(R.string.old_projects_detected).addButtonOk(Dialog::dismiss).create().show());
				}
				setupModule.getConfiguration().setWorkspaceMigrateComplete(true);
				try {
					setupModule.commit();
				} catch (IOException e) {
					Log.e(AbsActivityCewe.class.getSimpleName(), "Not able to commit config!");
				}
			}

			// This marker is what the CWMFinish chain below waits for. Without it, neither cleanup
			// nor the compaction signal is ever reached.
			UIS_WorkspaceMigrate.WorkspaceMigrationDone done = new UIS_WorkspaceMigrate.WorkspaceMigrationDone();
			Services.provide(controller, done).start();
		});

		// Nested so that the Omniture rules are handled only after both analytics and
		// customization are Running. The work itself is forked off the callback.
		Services.runOnce(cewe, ServiceDSL.ifExport(AbsAnalyticsCewe.class, ServiceContainer.ServiceStatus.Running), () -> Services.runOnce(cewe, ServiceDSL.ifExport(CWMCustomization.class, ServiceContainer.ServiceStatus.Running), CWMCustomization.class, customization -> {
			Forked.fork(() -> {
				AnalyticsOmniture.FilterRuleFile.manageOmnitureRules(cewe.getApplicationContext(), customization.getConfiguration());
			});
		}));

		Services.runOnce(cewe, ServiceDSL.ifExport(CWMFinish.class, ServiceContainer.ServiceStatus.Running), CWMFinish.class, finish -> {
			try {
				// The second stage needs the migration marker provided above before it can
				// continue.
				Services.runOnce(cewe, ServiceDSL.ifExport(UIS_WorkspaceMigrate.WorkspaceMigrationDone.class, ServiceContainer.ServiceStatus.Running), UIController.class, CWMConfiguration.class, CWMFinish.class,
						(controller, configuration, finish2) -> {
							Services.runOnce(cewe, ServiceDSL.ifExport(CWMXTCIService.class, ServiceContainer.ServiceStatus.Running), CWWorkspace.class, CWMFonts.class, CWMXTCIService.class, CWMResources.class,
									(workspace, fonts, xtciService, resources) -> {
										Services.runOnce(cewe, ServiceDSL.ifExport(ServicePrefetchDLC.PrefetchingDone.class, ServiceContainer.ServiceStatus.Running), () -> {
											// Cleanup runs once per app start. Otherwise the
											// compacter is told directly that it is complete, so
											// anything waiting on it still proceeds.
											if (!UIS_CleanupCeweResources.hasAlreadyRunDuringAppStart()) {
												// Forked because waitForLottie waits for the splash.
												// The screen change is then handed back through
												// main.runNow.
												Forked.fork(() -> {
													LottieSplashKeepAliveManager.waitForLottie();
													main.runNow(() -> controller.setGoingForward(() -> new UIS_CleanupCeweResources(controller, workspace, resources)));
												});
											} else {
												ResourcesWizCompacter.signalCompletion(controller);
											}
										});
									});
						});
			} catch (final IllegalStateException e) {
				// The activity may already be gone; this is only logged.
				LoggerFactory.getLogger(AbsActivityCewe.class).info("activity is already gone, which may be normal: ", e);
			}
		});

		// once customization is running, start the partner selection if setup is not complete yet
		Services.runOnce(cewe, ServiceDSL.ifExport(CWMCustomization.class, ServiceContainer.ServiceStatus.Running), UIController.class, CWMCustomization.class, CWMConfiguration.class,
				(controller, customization, configuration) -> {
					Lang.println("###### customization is done");
					// Reads the setup-complete flag from the current configuration. When setup is
					// already complete, this callback does nothing.
					final CWMSetup.CWCSetup config = new CWMSetup.CWCSetup(configuration.getConfiguration());
					if (!config.isSetupComplete()) {
						// The locale and country lookups and the splash wait run on a forked task,
						// not in the callback.
						Forked.forkRun(() -> {
							Locale defaultLocale = UtilCountrySelection.getDefaultLocaleForPartnerSelection(controller,
									customization.getConfiguration().getKeyaccountGroup(),
									customization.getCustomization().getDeactivatedCountries());
							KeyaccountGroupProvider.Entry defaultCountry = UtilCountrySelection
									.getDefaultEntryForPartnerSelection(customization.getConfiguration().getKeyaccountGroup(), controller, defaultLocale);

							// a partner link the user agreed to switch to names the partner
							Integer linked = customization.takeLinkedKeyaccount(controller.getCEWE());

							// Both branches below navigate only after the splash, so neither
							// screen appears over it.
							LottieSplashKeepAliveManager.waitForLottie();

							// A linked partner skips the chooser and completes setup as an AUTO
							// selection. The return stops the chooser from being queued as well.
							if (linked != null) {
								main.runNow(() -> controller.setGoingForward(() -> new UIS_SetupComplete(controller, defaultCountry.getLocale(), linked, AbsAnalyticsCewe.PartnerSelectionType.AUTO)));
								return;
							}
							// Otherwise the partner chooser opens, with the default country
							// preselected and the deactivated countries passed on.
							main.runNow(() -> controller.setGoingForward(
									() -> new UIS_PartnerChoose(controller, defaultCountry, customization.getConfiguration().getKeyaccountGroup(), customization.getCustomization().getDeactivatedCountries(), null)));
						});

					}
				});

		// Forwards the buffered resume and pause events of every activity to analytics, once both
		// services exist.
		Services.runOnce(cewe, ServiceDSL.ifExport(AbsAnalyticsCewe.class, ServiceContainer.ServiceStatus.Running), AbsAnalyticsCewe.class, ServiceActivityEvents.class, (analytics, provider) -> {
			provider.register(new ServiceActivityEvents.AbsActivityEventCallback() {
				@Override
				public void onBufferedResume(Activity activity) {
					analytics.eventActivityResume(activity);
				}

				@Override
				public void onBufferedPause(Activity activity) {
					analytics.eventActivityPause(activity);
				}
			});
		});

		// These two calls run synchronously in init and wait for no service.
		NotificationSetup.setupNotificationChannels(cewe);
		TradingPartnerPushConfig.initPush(cewe);
	}
}
