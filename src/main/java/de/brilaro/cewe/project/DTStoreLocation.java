package de.brilaro.cewe.project;

import de.brilaro.cewe.xtci.model.StoreLocation;

import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * The store a project's order is picked up at.
 */
public class DTStoreLocation extends ImmutableDataTransfer<StoreLocation> {

	public DTStoreLocation(StoreLocation value) {
		super(value);
	}

	@Override
	public DTStoreLocation setValue(StoreLocation value) {
		return new DTStoreLocation(value);
	}
}
