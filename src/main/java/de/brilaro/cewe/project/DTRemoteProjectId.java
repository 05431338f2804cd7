package de.brilaro.cewe.project;

import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * The id of the cloud copy of a project.
 */
public class DTRemoteProjectId extends ImmutableDataTransfer<String> {

	public DTRemoteProjectId(String value) {
		super(value);
	}

	@Override
	public DTRemoteProjectId setValue(String value) {
		return new DTRemoteProjectId(value);
	}
}
