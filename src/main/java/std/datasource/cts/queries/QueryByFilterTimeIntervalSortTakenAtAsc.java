package std.datasource.cts.queries;

import std.datasource.abstractions.ds.DSQuery.Query;
import std.datasource.abstractions.ds.DSQuery.SortingDirection;

/**
 * The entries taken in [start, stop), oldest first. The master's apply gives an
 * instance bound to the query.
 */
public final class QueryByFilterTimeIntervalSortTakenAtAsc extends QueryByFilterTimeIntervalSortTakenAt<QueryByFilterTimeIntervalSortTakenAtAsc> {

	QueryByFilterTimeIntervalSortTakenAtAsc () {
		this(null);
	}

	private QueryByFilterTimeIntervalSortTakenAtAsc (Query query) {
		super(SortingDirection.Ascending, query);
	}

	@Override
	protected QueryByFilterTimeIntervalSortTakenAtAsc createAccess (final Query query) {
		return new QueryByFilterTimeIntervalSortTakenAtAsc(query);
	}
}
