/*
 * Describes the query for the entries whose parent path equals a given path, unsorted, and reads
 * that parent path back out of such a query. create builds the concrete Query. getFilter and
 * getSorting return the value-less prototypes of the same shape. createAccess wraps a query in
 * QueryByFilterPathChildrenAccess, which reads the parent path.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery.FilterBuilder;
import std.datasource.abstractions.ds.DSQuery.FilterComparator;
import std.datasource.abstractions.ds.DSQuery.Projection;
import std.datasource.abstractions.ds.DSQuery.Query;
import std.datasource.abstractions.ds.DSQuery.SortingBuilder;
import std.datasource.cts.PrototypeFilteringTerm;
import std.datasource.cts.PrototypeSortingTerm;

/**
 * The children of the entry at the given path.
 */
public final class QueryByFilterPathChildren extends AbsBasicQuery<QueryByFilterPathChildren.QueryByFilterPathChildrenAccess> {

	/**
	 * Prototype of create's filter: DTParentPath compared with Is, no value.
	 */
	private final PrototypeFilteringTerm mFilter = PrototypeFilteringTerm.fromExpression(FilterComparator.Is, DTParentPath.class);

	QueryByFilterPathChildren () {
	}

	/**
	 * The filter is on the parent path, so the entry at parent itself is not part of the result,
	 * only entries directly below it.
	 */
	public Query create (final Projection projection, final Path parent) {
		return Query.create(projection, FilterBuilder.declare().where(DTParentPath.class).is(parent).finish(), SortingBuilder.none());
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
	protected QueryByFilterPathChildrenAccess createAccess (final Query query) {
		return new QueryByFilterPathChildrenAccess(query);
	}

	/**
	 * Holder for one query whose parent path is read back.
	 */
	public static final class QueryByFilterPathChildrenAccess {
		private final Query mQuery;

		public QueryByFilterPathChildrenAccess (Query query) {
			mQuery = query;
		}

		public Path getParentPath () {
			// Casts the filter value stored for DTParentPath to Path.
			return (Path) mQuery.getFilter().getValue(DTParentPath.class);
		}
	}
}
