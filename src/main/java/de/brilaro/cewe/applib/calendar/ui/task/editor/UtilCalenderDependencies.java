/*
 * Makes sure the downloadable dependencies of a calendar design are available. The project
 * overload reads the design element id from the calendar settings, the id overload looks up the
 * design's production id through DLP, and both end in the three-argument overload. That overload
 * downloads previously saved dependencies when CalDeps returns them, and otherwise builds a new
 * set through CalDeps and saves it for the design.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor;

import android.content.Context;

import de.obberix.dlp.model.Design;
import de.brilaro.cewe.applib.calendar.dependencies.CalDeps;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.dlc.UtilDependencies;
import de.brilaro.cewe.calendar.CWProjectCalendar;
import de.brilaro.cewe.calendar.CalendariumSettings;
import de.brilaro.cewe.calendar.ProjectDocumentCalendar;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.wdyppm.v1.DTDependencies;
import de.brilaro.core.concurrent.Interrupt;

import std.Err;

public class UtilCalenderDependencies {

	public static void downloadCalendarDependencies(Context ctx, String selectedDesignId, String productionId)
			throws InterruptedException {

		try {
			DTDependencies.CWDependencies deps = CalDeps.loadCalDependencies(ctx, selectedDesignId);
			if (deps != null) {
				UtilDependencies.downloadDependencies(ctx, deps);
			} else {
				// The result is cast to CCWDependencies before saving, so a different subtype
				// would throw ClassCastException, which is then wrapped below.
				deps = CalDeps.downloadAndMakeDependencies(ctx, selectedDesignId);
				CalDeps.saveCalDependencies(ctx, selectedDesignId, (DTDependencies.CCWDependencies) deps);
			}

		} catch (Throwable t) {
			// The throwable is passed to Interrupt.rethrow first; anything that call does not
			// throw comes out wrapped in a RuntimeException.
			Interrupt.rethrow(t);
			throw new RuntimeException(t);
		}
	}

	public static void downloadCalendarDependencies(Context ctx, String designId) throws InterruptedException {

		DLCManager dlcManager = AbsApplicationCewe.getCeweResources(ctx).getDlcManager();

		Design design;
		try {
			// designId must parse as a decimal int, otherwise NumberFormatException escapes
			// unwrapped; DLP errors are wrapped in a RuntimeException.
			design = dlcManager.getDLP().getDesign(new DLCManager.DLP.GetDesign(Integer.parseInt(designId)));
		} catch (Err.ErrException e) {
			throw new RuntimeException("failed to download design meta via DLP", e);
		}
		String productionId = design.getProductionId();
		downloadCalendarDependencies(ctx, designId, productionId);
	}

	public static void downloadCalendarDependencies(Context ctx, CWProjectCalendar cwProjectCalendar)
			throws InterruptedException {

		// get() assumes the project's model is present.
		final ProjectDocumentCalendar model = cwProjectCalendar.getModel().get();
		final CalendariumSettings calSettings = model.getSettings();
		downloadCalendarDependencies(ctx, calSettings.getDesignElementId());
	}
}
