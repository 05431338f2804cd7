/*
 * Query kind for the entry whose DTId equals a given id. create builds such a query. The accepts
 * method inherited from AbsBasicQuery recognises any query with exactly one DTId Is term, no sort
 * keys and no grouping. The access object reads the id back out. Instances come from
 * Queries.getMaster.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery.FilterBuilder;
import std.datasource.abstractions.ds.DSQuery.FilterComparator;
import std.datasource.abstractions.ds.DSQuery.Projection;
import std.datasource.abstractions.ds.DSQuery.Query;
import std.datasource.abstractions.ds.DSQuery.SortingBuilder;
import std.datasource.cts.PrototypeFilteringTerm;
import std.datasource.cts.PrototypeSortingTerm;

/**
 * The entry with the given id.
 */
public final class QueryByFilterId extends AbsBasicQuery<QueryByFilterId.QueryByFilterIdAccess> {

	/**
	 * Holds only the shape, the field and its comparator; the id value plays no part in matching.
	 */
	private final PrototypeFilteringTerm mFilter = PrototypeFilteringTerm.fromExpression(FilterComparator.Is, DTId.class);

	QueryByFilterId () {
	}

	public Query create (final Projection projection, final Id id) {
		return Query.create(projection, FilterBuilder.declare().where(DTId.class).is(id).finish(), SortingBuilder.none());
	}

	@Override
	protected PrototypeSortingTerm getSorting () {
		return PrototypeSortingTerm.none();
	}

	@Override
	protected PrototypeFilteringTerm getFilter () {
		return mFilter;
	}

	@Override
	protected QueryByFilterIdAccess createAccess (final Query query) {
		return new QueryByFilterIdAccess(query);
	}

	public static final class QueryByFilterIdAccess {
		private final Query mQuery;

		public QueryByFilterIdAccess (Query query) {
			mQuery = query;
		}

		public Id getId () {
			// Returns null if the term's value is null; the cast relies on the value being an Id,
			// as create guarantees.
			return (Id) mQuery.getFilter().getValue(DTId.class);
		}
	}
}
