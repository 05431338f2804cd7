package de.brilaro.projectmanager.meta;

import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * Whether a project's data could be read when the index scraped it.
 */
public class DTProjectHealthStatus extends ImmutableDataTransfer<DTProjectHealthStatus.ProjectHealthStatus> {

	public enum ProjectHealthStatus {
		OK,
		DAMAGED
	}

	public DTProjectHealthStatus(ProjectHealthStatus value) {
		super(value);
	}

	@Override
	public DTProjectHealthStatus setValue(ProjectHealthStatus value) {
		return new DTProjectHealthStatus(value);
	}
}
