package de.brilaro.cewe.project;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * When (ms since 1970) the Picasa image uris of a project were migrated to Google Photos; 0 or
 * missing for a project not migrated yet.
 */
public class DTPicasaUrisMigrated extends ImmutableDataTransfer<Long> {

	/**
	 * Migrated now.
	 */
	public DTPicasaUrisMigrated() {
		this(System.currentTimeMillis());
	}

	public DTPicasaUrisMigrated(Long value) {
		super(value);
	}

	@Override
	public DTPicasaUrisMigrated setValue(Long value) {
		return new DTPicasaUrisMigrated(value);
	}

	public static Result<None, DSErr> write(DataSourceTransaction transaction, DTPicasaUrisMigrated value) {
		return CWProjectIndex.write(transaction, CWProjectIndex.KEY_PICASA_URIS_MIGRATED, String.valueOf(value.getValue()));
	}
}
