package std.datasource;

import std.Lang;
import std.None;
import std.Result;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdDelete;
import std.datasource.abstractions.ds.DSPathDelete;

/**
 * Delete operations. Errors name the id or path they are about.
 */
class DSStatic03Delete extends DSStatic02Parent {

	public static Result<None, DSErr> delete (DSHandleLocal ds, Path path) {
		return Lang.match(ds,
			Lang.unmatched (it -> unsupportedInstance(ds)),
			Lang.is        (DataSourceTransaction.class,         dsAtomic      -> delete(dsAtomic, path)),
			Lang.is        (DelegateDataSourceTransaction.class, dsAtomicDeleg -> delete(dsAtomicDeleg.getDataSourceTransaction(), path)),
			Lang.is        (DataSource.class,                    dsLocal       -> delete(dsLocal, path)),
			Lang.is        (DelegateDataSource.class,            dsLocalDeleg  -> delete(dsLocalDeleg.getDataSource(), path))
		);
	}

	public static Result<None, DSErr> delete (DataSource dsLocal, Path path) {
		var result = DS.executeTransaction(dsLocal, DataSource.IsolationLevel.Default, dsAtomic -> delete(dsAtomic, path));
		result.onErr($ -> $.setDataSourceId(dsLocal.getId()));
		return result;
	}

	public static Result<None, DSErr> delete (DataSourceTransaction dsAtomic, Path path) {
		var result = dsAtomic.getAbstraction(DSPathDelete.class).flatMap(it -> it.delete(path));
		result.onErr($ -> $.setPath(path));
		return result;
	}

	public static Result<None, DSErr> delete (DataSource dsLocal, Id id) {
		var result = DS.executeTransaction(dsLocal, DataSource.IsolationLevel.Default, dsAtomic -> delete(dsAtomic, id));
		result.onErr($ -> $.setDataSourceId(dsLocal.getId()));
		return result;
	}

	public static Result<None, DSErr> delete (DataSourceTransaction dsAtomic, Id id) {
		var result = dsAtomic.getAbstraction(DSIdDelete.class).flatMap(it -> it.delete(id));
		result.onErr($ -> $.setId(id));
		return result;
	}
}
