package std.datasource;

import java.io.IOException;
import java.io.OutputStream;

import std.ExceptionalFunction;
import std.Lang;
import std.Result;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdWrite;
import std.datasource.abstractions.ds.DSPathWrite;

/**
 * Write operations. The consumer fills the blob's OutputStream and produces the Result.
 */
class DSStatic07Write extends DSStatic06Read {

	public static <T> Result<T, DSErr> write (DSHandleLocal ds, Path path, ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> consumer) {
		return Lang.match(ds,
			Lang.unmatched (it -> unsupportedInstance(ds)),
			Lang.is        (DataSourceTransaction.class,         dsAtomic      -> write(dsAtomic, path, consumer)),
			Lang.is        (DelegateDataSourceTransaction.class, dsAtomicDeleg -> write(dsAtomicDeleg.getDataSourceTransaction(), path, consumer)),
			Lang.is        (DataSource.class,                    dsLocal       -> write(dsLocal, path, consumer)),
			Lang.is        (DelegateDataSource.class,            dsLocalDeleg  -> write(dsLocalDeleg.getDataSource(), path, consumer))
		);
	}

	public static <T> Result<T, DSErr> write (DataSource dsLocal, Path path, ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> consumer) {
		var result = DS.executeTransaction(dsLocal, DataSource.IsolationLevel.Default, dsAtomic -> write(dsAtomic, path, consumer));
		result.onErr($ -> $.setDataSourceId(dsLocal.getId()));
		return result;
	}

	public static <T> Result<T, DSErr> write (DataSourceTransaction dsAtomic, Path path, ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> consumer) {
		var result = dsAtomic.<DSPathWrite>getAbstraction(DSPathWrite.class).flatMap(it -> it.write(path, consumer));
		result.onErr($ -> $.setPath(path));
		return result;
	}

	public static <T, E extends IOException> Result<T, DSErr> write (DataSource dsLocal, Id id, ExceptionalFunction<Result<T, DSErr>, OutputStream, E> consumer) {
		var result = DS.executeTransaction(dsLocal, DataSource.IsolationLevel.Default, dsAtomic -> write(dsAtomic, id, consumer));
		result.onErr($ -> $.setDataSourceId(dsLocal.getId()));
		return result;
	}

	public static <T, E extends IOException> Result<T, DSErr> write (DataSourceTransaction dsAtomic, Id id, ExceptionalFunction<Result<T, DSErr>, OutputStream, E> consumer) {
		var result = dsAtomic.<DSIdWrite>getAbstraction(DSIdWrite.class).flatMap(it -> it.<T>write(id, consumer::apply));
		result.onErr($ -> $.setId(id));
		return result;
	}
}
