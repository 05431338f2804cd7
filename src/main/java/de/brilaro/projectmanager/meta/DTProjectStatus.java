package de.brilaro.projectmanager.meta;

import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * Whether the user sees a project in the workspace.
 */
public class DTProjectStatus extends ImmutableDataTransfer<DTProjectStatus.ProjectStatus> {

	public enum ProjectStatus {
		/** listed in the workspace */
		Normal,
		/** kept, but not listed (e.g. while it is being built) */
		Hidden
	}

	public DTProjectStatus(ProjectStatus value) {
		super(value);
	}

	@Override
	public DTProjectStatus setValue(ProjectStatus value) {
		return new DTProjectStatus(value);
	}
}
