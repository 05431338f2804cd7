package de.brilaro.projectmanager.meta;

import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * The kind of project model (photobook, calendar ...) a project holds.
 */
public class DTProjectType extends ImmutableDataTransfer<String> {

	public DTProjectType(String value) {
		super(value);
	}

	@Override
	public DTProjectType setValue(String value) {
		return new DTProjectType(value);
	}
}
