/*
 * Query kind for the children of an entry: their DTParentId equals the given id. create builds the
 * query. The accepts method from AbsBasicQuery admits any query whose filter is exactly one
 * DTParentId Is term, with no sort keys and no grouping. The access object returns the parent id.
 * Instances come from Queries.getMaster.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery.FilterBuilder;
import std.datasource.abstractions.ds.DSQuery.FilterComparator;
import std.datasource.abstractions.ds.DSQuery.Projection;
import std.datasource.abstractions.ds.DSQuery.Query;
import std.datasource.abstractions.ds.DSQuery.SortingBuilder;
import std.datasource.cts.PrototypeFilteringTerm;
import std.datasource.cts.PrototypeSortingTerm;

/**
 * The children of the entry with the given id.
 */
public final class QueryByFilterIdChildren extends AbsBasicQuery<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> {

	/**
	 * Holds only the shape; queries for different parents all match it.
	 */
	private final PrototypeFilteringTerm mFilter = PrototypeFilteringTerm.fromExpression(FilterComparator.Is, DTParentId.class);

	QueryByFilterIdChildren () {
	}

	public Query create (final Projection projection, final Id parent) {
		return Query.create(projection, FilterBuilder.declare().where(DTParentId.class).is(parent).finish(), SortingBuilder.none());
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
	protected QueryByFilterIdChildrenAccess createAccess (final Query query) {
		return new QueryByFilterIdChildrenAccess(query);
	}

	public static final class QueryByFilterIdChildrenAccess {
		private final Query mQuery;

		public QueryByFilterIdChildrenAccess (Query query) {
			mQuery = query;
		}

		public Id getParentId () {
			// Returns null if the filter's DTParentId value is null; the cast relies on create
			// having stored an Id.
			return (Id) mQuery.getFilter().getValue(DTParentId.class);
		}
	}
}
