/*
 * Describes the query for the children of one parent id, sorted by display name descending, and
 * reads the parent id back out of such a query. create builds a concrete Query from a projection
 * and an id. getFilter and getSorting return prototype terms of the same shape but without values.
 * createAccess wraps a given query in a new instance, so getParentId reads that query's value.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery.FilterBuilder;
import std.datasource.abstractions.ds.DSQuery.FilterComparator;
import std.datasource.abstractions.ds.DSQuery.Projection;
import std.datasource.abstractions.ds.DSQuery.Query;
import std.datasource.abstractions.ds.DSQuery.SortingBuilder;
import std.datasource.abstractions.ds.DSQuery.SortingDirection;
import std.datasource.cts.PrototypeFilteringTerm;
import std.datasource.cts.PrototypeSortingTerm;

/**
 * The children of the entry with the given id, by display name Z to A. The master's apply gives
 * an instance bound to the query.
 */
public final class QueryByFilterIdChildrenSortDisplayNameDsc extends AbsBasicQuery<QueryByFilterIdChildrenSortDisplayNameDsc> {

	/**
	 * Filter prototype matching create: the parent id compared with Is, with no value set. Change
	 * both together or built queries stop matching it.
	 */
	private final PrototypeFilteringTerm mFilter = PrototypeFilteringTerm.fromExpression(FilterComparator.Is, DTParentId.class);
	/**
	 * Sorting prototype matching create: display name, descending.
	 */
	private final PrototypeSortingTerm mSorting = PrototypeSortingTerm.create(DTDisplayName.class, SortingDirection.Descending);
	private final Query mQuery;

	/**
	 * This instance holds no query, so only instances made by createAccess have a parent id to
	 * read.
	 */
	QueryByFilterIdChildrenSortDisplayNameDsc () {
		this(null);
	}

	private QueryByFilterIdChildrenSortDisplayNameDsc (Query query) {
		mQuery = query;
	}

	public Query create (final Projection projection, final Id id) {
		return Query.create(projection, FilterBuilder.declare().where(DTParentId.class).is(id).finish(),
			SortingBuilder.declare().sortBy(DTDisplayName.class, SortingDirection.Descending).finish());
	}

	/**
	 * Takes the value the filter holds for DTParentId and casts it to Id, the type create stored
	 * there.
	 */
	public Id getParentId () {
		return (Id) mQuery.getFilter().getValue(DTParentId.class);
	}

	@Override
	protected PrototypeSortingTerm getSorting () {
		return mSorting;
	}

	@Override
	protected PrototypeFilteringTerm getFilter () {
		return mFilter;
	}

	@Override
	protected QueryByFilterIdChildrenSortDisplayNameDsc createAccess (final Query query) {
		return new QueryByFilterIdChildrenSortDisplayNameDsc(query);
	}
}
