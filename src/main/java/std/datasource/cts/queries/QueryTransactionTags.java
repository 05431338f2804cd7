/*
 * Describes the query that groups entries by DTSnapshot, with no filter and no sorting. create
 * builds it. accepts recognises it by its empty filter and sorting plus a grouping on DTSnapshot.
 * createAccess returns the query unchanged, because the query carries no values to read.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTSnapshot;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSQuery.FilterBuilder;
import std.datasource.abstractions.ds.DSQuery.Projection;
import std.datasource.abstractions.ds.DSQuery.Query;
import std.datasource.abstractions.ds.DSQuery.SortingBuilder;
import std.datasource.cts.PrototypeFilteringTerm;
import std.datasource.cts.PrototypeSortingTerm;

/**
 * The tags (snapshots) of a transactional data source, one entry each. A query of this kind has no filter and no sorting and is grouped by DTSnapshot.
 */
public final class QueryTransactionTags extends AbsBasicQuery<Query> {

	/**
	 * An empty filter prototype; a query that has any filter term fails accepts.
	 */
	private final PrototypeFilteringTerm mFilter = PrototypeFilteringTerm.fromExpression(FilterBuilder.none());

	QueryTransactionTags () {
	}

	public Query create (final Projection projection) {
		// Both limit arguments are Query.UNLIMITED, so the query spans all entries.
		return Query.create(projection, FilterBuilder.none(), SortingBuilder.none(), new DSQuery.Grouping(DTSnapshot.class), Query.UNLIMITED, Query.UNLIMITED);
	}

	@Override
	public boolean accepts (final Query query) {
		// The prototypes cannot express grouping, so the grouping field is compared directly. A
		// query with no grouping is rejected before getField is reached.
		return getFilter().matches(query.getFilter()) && getSorting().matches(query.getSorting())
			&& query.getGrouping() != null && query.getGrouping().getField() == DTSnapshot.class;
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
	protected Query createAccess (final Query query) {
		// Nothing to read from the query, so the query itself is returned.
		return query;
	}
}
