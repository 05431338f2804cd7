package de.brilaro.cewe.applib.core.modules;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.project.CWWorkspace;

import std.concurrent.TaskContext;

/**
 * The resource clean-up of the app start: compacts the resource store when it is fragmented, then
 * announces that the compaction is done (the start screens wait for it).
 */
public class CEWEResourcesCleaner {

	public void cleanupCWResources(UIController controller, CWWorkspace workspace, CWMResources resources,
			TaskContext<Float> progress) {
		if (ResourcesWizCompacter.isCompactingNeeded(controller)) {
			// signals the completion itself
			ResourcesWizCompacter.compactNow(controller, progress);
		} else {
			progress.publishProgress(1f);
			ResourcesWizCompacter.signalCompletion(controller);
		}
	}
}
