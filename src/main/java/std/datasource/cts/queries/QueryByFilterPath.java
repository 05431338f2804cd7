/*
 * Describes the query for the single entry at one path and reads the path back out of such a
 * query. create builds the Query with a path filter and no sorting. getFilter and getSorting give
 * the matching prototypes. createAccess wraps a query in QueryByFilterPathAccess, which is a
 * separate holder because this master keeps no query of its own.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery.FilterBuilder;
import std.datasource.abstractions.ds.DSQuery.FilterComparator;
import std.datasource.abstractions.ds.DSQuery.Projection;
import std.datasource.abstractions.ds.DSQuery.Query;
import std.datasource.abstractions.ds.DSQuery.SortingBuilder;
import std.datasource.cts.PrototypeFilteringTerm;
import std.datasource.cts.PrototypeSortingTerm;

/**
 * The entry at the given path.
 */
public final class QueryByFilterPath extends AbsBasicQuery<QueryByFilterPath.QueryByFilterPathAccess> {

	/**
	 * Prototype of create's filter: DTPath compared with Is, with no value.
	 */
	private final PrototypeFilteringTerm mFilter = PrototypeFilteringTerm.fromExpression(FilterComparator.Is, DTPath.class);

	QueryByFilterPath () {
	}

	public Query create (final Projection projection, final Path path) {
		return Query.create(projection, FilterBuilder.declare().where(DTPath.class).is(path).finish(), SortingBuilder.none());
	}

	@Override
	protected PrototypeSortingTerm getSorting () {
		// No sorting, in line with SortingBuilder.none() in create.
		return PrototypeSortingTerm.none();
	}

	@Override
	protected PrototypeFilteringTerm getFilter () {
		return mFilter;
	}

	@Override
	protected QueryByFilterPathAccess createAccess (final Query query) {
		return new QueryByFilterPathAccess(query);
	}

	/**
	 * Holds one query so its path can be read.
	 */
	public static final class QueryByFilterPathAccess {
		private final Query mQuery;

		public QueryByFilterPathAccess (Query query) {
			mQuery = query;
		}

		public Path getPath () {
			// Casts the filter value stored for DTPath back to the Path that create put there.
			return (Path) mQuery.getFilter().getValue(DTPath.class);
		}
	}
}
