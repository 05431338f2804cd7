/*
 * Builds queries for entries whose DTParentId equals a given Id, sorted by DTLastMod ascending,
 * with no mime-type term. mFilter and mSorting give the query's shape to AbsBasicQuery. create
 * builds the concrete Query, and createAccess wraps one in a QueryByFilterIdChildrenAccess.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery.Filter;
import std.datasource.abstractions.ds.DSQuery.FilterBuilder;
import std.datasource.abstractions.ds.DSQuery.FilterComparator;
import std.datasource.abstractions.ds.DSQuery.Projection;
import std.datasource.abstractions.ds.DSQuery.Query;
import std.datasource.abstractions.ds.DSQuery.SortingBuilder;
import std.datasource.abstractions.ds.DSQuery.SortingDirection;
import std.datasource.cts.PrototypeFilteringTerm;
import std.datasource.cts.PrototypeSortingTerm;
import std.datasource.cts.queries.QueryByFilterIdChildren.QueryByFilterIdChildrenAccess;

public final class QueryByFilterIdChildrenSortLastModAsc
        extends AbsBasicQuery<QueryByFilterIdChildrenAccess> {

    /**
     * This single Is comparison on DTParentId is the shape getFilter returns. It must stay in step
     * with the one-term filter built in create.
     */
    private PrototypeFilteringTerm mFilter =
            PrototypeFilteringTerm.fromExpression(FilterComparator.Is, DTParentId.class);

    private PrototypeSortingTerm mSorting =
            PrototypeSortingTerm.create(DTLastMod.class, SortingDirection.Ascending);

    /**
     * Package-private, so only classes in std.datasource.cts.queries can create one.
     */
    QueryByFilterIdChildrenSortLastModAsc() {
    }

    /**
     * Each call builds a fresh Filter and sort from the given Id. Nothing is stored, so repeated
     * calls with different ids do not interfere.
     */
    public Query create(final Projection projection, final Id id) {
        final Filter filter =
                FilterBuilder.declare().where(DTParentId.class).is(id)
                             .finish();

        SortingBuilder sb = SortingBuilder.declare();
        sb.sortBy(DTLastMod.class, SortingDirection.Ascending);
        return Query.create(projection, filter, sb.finish());
    }

    @Override
    protected PrototypeSortingTerm getSorting() {
        return mSorting;
    }

    @Override
    protected PrototypeFilteringTerm getFilter() {
        return mFilter;
    }

    @Override
    protected QueryByFilterIdChildrenAccess createAccess(final Query query) {
        return new QueryByFilterIdChildrenAccess(query);
    }
}
