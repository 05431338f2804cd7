package de.brilaro.cewe.applib.core.ui.task.workspace;

import std.datasource.abstractions.dao.Id;

/**
 * Project ids of the list rows: online-only projects carry the remote id in segment 0, local ones
 * their project UUID as the last segment.
 */
final class WorkspaceProjectId {

	private WorkspaceProjectId() {
	}

	static boolean isOnlineProject(Id id) {
		return id.getDataSourceId().startsWith("cmp-only-project");
	}

	static String getPrimaryId(Id id) {
		return isOnlineProject(id) ? id.getSegment(0) : id.getLastSegment();
	}
}
