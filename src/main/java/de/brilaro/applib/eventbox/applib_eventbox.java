package de.brilaro.applib.eventbox;

import static de.brilaro.core.concurrent.Forked.fork;
import static std.services.ServiceContainer.ServiceStatus.Running;
import static std.services.ServiceDSL.ifExport;
import static std.services.Services.runOnce;

import android.app.Application;

import de.brilaro.applib.eventbox.styles.EventBoxStyle;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMFinish;

import org.slf4j.LoggerFactory;

public class applib_eventbox {

	/**
	 * Called before the application's modules are created: once they run, the event box designs
	 * bundled with the app are registered with the design manager and fetched, so the design
	 * choice works offline.
	 */
	public static void init(Application app) {
		AbsApplicationCewe cewe = (AbsApplicationCewe) app;
		runOnce(cewe, ifExport(CWMFinish.class, Running), () -> fork(() -> {
			try {
				EventBoxStyle.prefetchOfflineDesigns(app, AbsApplicationCewe.getCeweResources(app).getDlcManager());
			} catch (InterruptedException e) {
				// interrupted: the designs are fetched when first chosen
			} catch (Throwable t) {
				LoggerFactory.getLogger(applib_eventbox.class).warn("could not prefetch the event box designs", t);
			}
		}));
	}
}
