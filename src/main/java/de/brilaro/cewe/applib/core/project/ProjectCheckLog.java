package de.brilaro.cewe.applib.core.project;

import java.util.HashMap;
import java.util.Map;

/**
 * Which projects passed the project check since their last change (ok) and which did not; forgotten
 * all at once when a source logs out or an editor opens.
 */
public class ProjectCheckLog {

	private static final ProjectCheckLog sInstance = new ProjectCheckLog();

	private final Map<String, Boolean> mChecked = new HashMap<>();

	public static ProjectCheckLog getInstance() {
		return sInstance;
	}

	public synchronized void setOk(String projectId) {
		mChecked.put(projectId, true);
	}

	public synchronized void setNotOk(String projectId) {
		mChecked.put(projectId, false);
	}

	public synchronized void clear() {
		mChecked.clear();
	}
}
