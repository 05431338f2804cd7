package de.brilaro.cewe.applib.core.ui.task.appsetup;

/**
 * The workspace migration step of the app start.
 */
public final class UIS_WorkspaceMigrate {

	/**
	 * Provided to the controller's services once the workspaces of older versions have been
	 * checked; the resource cleanup of the start waits for it.
	 */
	public static class WorkspaceMigrationDone {
	}

	private UIS_WorkspaceMigrate() {
	}
}
