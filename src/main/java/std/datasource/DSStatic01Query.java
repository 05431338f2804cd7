package std.datasource;

import java.util.List;

import std.Function;
import std.Result;
import std.datasource.abstractions.ds.DSQuery;

/**
 * Query operations: the consumer receives the iterator over the matching entries.
 */
class DSStatic01Query extends DSStatic00PublicDeclarations {

	public static <T> Result<T, DSErr> query (DataSourceTransaction dsAtomic, DSQuery.Query query, Function<Result<T, DSErr>, Iterator<DTO>> consumer) {
		return dsAtomic.getAbstraction(DSQuery.class).flatMap(it -> it.withEntries(query, consumer));
	}

	/**
	 * Runs the query in its own transaction at the default isolation level.
	 */
	public static <T> Result<T, DSErr> query (DataSource dsLocal, DSQuery.Query query, Function<Result<T, DSErr>, Iterator<DTO>> consumer) {
		return DS.executeTransaction(dsLocal, DataSource.IsolationLevel.Default, dsAtomic -> query(dsAtomic, query, consumer));
	}

	/**
	 * All matching entries as a list.
	 */
	public static Result<List<DTO>, DSErr> query (DataSource dsLocal, DSQuery.Query query) {
		return DS.list(dsLocal, query);
	}
}
