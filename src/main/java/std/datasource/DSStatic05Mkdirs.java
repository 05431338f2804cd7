package std.datasource;

import std.None;
import std.Result;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathMkDir;

/**
 * Creates a directory together with its missing parents.
 */
class DSStatic05Mkdirs extends DSStatic04List {

	public static Result<None, DSErr> mkdirs (DataSource dsLocal, Path path) {
		var result = DS.executeTransaction(dsLocal, DataSource.IsolationLevel.Default, dsAtomic -> mkdirs(dsAtomic, path));
		result.onErr($ -> $.setDataSourceId(dsLocal.getId()));
		return result;
	}

	public static Result<None, DSErr> mkdirs (DataSourceTransaction dsAtomic, Path path) {
		var result = dsAtomic.getAbstraction(DSPathMkDir.class).flatMap(it -> it.createDirectory(path));
		result.onErr($ -> $.setPath(path));
		return result;
	}
}
