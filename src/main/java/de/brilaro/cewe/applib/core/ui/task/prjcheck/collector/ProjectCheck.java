package de.brilaro.cewe.applib.core.ui.task.prjcheck.collector;

import java.util.List;

import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue;
import de.brilaro.core.lang.ProgressCallback;

/**
 * Checks a project before it is ordered and returns what it found.
 */
public interface ProjectCheck {
	List<Issue> check(ProgressCallback<Float> progressCallback) throws InterruptedException;
}
