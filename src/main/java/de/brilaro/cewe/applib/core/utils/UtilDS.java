/*
 * Answers small yes-or-no questions about data sources identified by an Id's data source id.
 * Sources are either resolved from the global SourceManager pool or compared by id, and errors are
 * judged by their exception form. A missing source or a null argument is reported as false rather
 * than raised, where the code checks for it.
 */
package de.brilaro.cewe.applib.core.utils;

import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.internal.UtilAccess;
import de.brilaro.core.lang.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Err;
import std.Optional;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSBlobLocator;

public class UtilDS {

	public static boolean hasDataSourceBlobLocator(Id id) {
		Optional<DataSource> ds = SourceManager.get().getDataSourcePool().getDataSource(id.getDataSourceId());
		if (!ds.isPresent()) {
			Logger l = LoggerFactory.getLogger(UtilDS.class);
			l.error("Could not find Datasource!: " + id.getDataSourceId());
			return false;
		}
		// Opens a transaction with no isolation only to ask for the DSBlobLocator abstraction; an
		// ok result counts as support, and any error counts as false.
		return ds.get().execute(DataSource.IsolationLevel.None, t -> t.getAbstraction(DSBlobLocator.class))
				.isOk();
	}

	public static boolean isFileNotFoundError(Err err) {
    	// A null error is false; otherwise the decision goes to UtilAccess on the error's
    	// exception form.
    	return err != null && UtilAccess.isFileNotFoundError(err.asException());
    }

	/**
	 * @return true if given {@link Id}s not null and belong to the same {@link DataSource}
	 */
	public static boolean isSameDataSource(Id id1, Id id2) {
		return id1 != null && id2 != null && Objects.equals(id1.getDataSourceId(), id2.getDataSourceId());
	}
}
