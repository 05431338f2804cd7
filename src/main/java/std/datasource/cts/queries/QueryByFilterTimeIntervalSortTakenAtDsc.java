package std.datasource.cts.queries;

import std.datasource.abstractions.ds.DSQuery.Query;
import std.datasource.abstractions.ds.DSQuery.SortingDirection;

/**
 * The entries taken in [start, stop), newest first. The master's apply gives an
 * instance bound to the query.
 */
public final class QueryByFilterTimeIntervalSortTakenAtDsc extends QueryByFilterTimeIntervalSortTakenAt<QueryByFilterTimeIntervalSortTakenAtDsc> {

	QueryByFilterTimeIntervalSortTakenAtDsc () {
		this(null);
	}

	private QueryByFilterTimeIntervalSortTakenAtDsc (Query query) {
		super(SortingDirection.Descending, query);
	}

	@Override
	protected QueryByFilterTimeIntervalSortTakenAtDsc createAccess (final Query query) {
		return new QueryByFilterTimeIntervalSortTakenAtDsc(query);
	}
}
