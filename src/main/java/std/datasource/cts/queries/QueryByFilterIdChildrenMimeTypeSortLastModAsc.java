/*
 * Builds queries for entries whose DTParentId equals a given Id and whose DTMimeType equals a
 * given MimeType, sorted by DTLastMod ascending. mFilter and mSorting describe the query's shape
 * and are returned through the AbsBasicQuery hooks. create builds a concrete Query with real
 * values. createAccess wraps a Query in the QueryByFilterIdChildrenAccess shared with the other
 * child queries.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTMimeType.MimeType;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery.Filter;
import std.datasource.abstractions.ds.DSQuery.FilterBuilder;
import std.datasource.abstractions.ds.DSQuery.Projection;
import std.datasource.abstractions.ds.DSQuery.Query;
import std.datasource.abstractions.ds.DSQuery.SortingBuilder;
import std.datasource.abstractions.ds.DSQuery.SortingDirection;
import std.datasource.cts.PrototypeFilteringTerm;
import std.datasource.cts.PrototypeSortingTerm;
import std.datasource.cts.queries.QueryByFilterIdChildren.QueryByFilterIdChildrenAccess;

public  final class QueryByFilterIdChildrenMimeTypeSortLastModAsc
        extends AbsBasicQuery<QueryByFilterIdChildrenAccess> {

    /**
     * This is the filter shape returned by getFilter: a DTParentId term and a DTMimeType term
     * joined by and, both given null. It is built apart from the filter in create, so a change to
     * either needs the same change to the other.
     */
    private PrototypeFilteringTerm mFilter = PrototypeFilteringTerm.fromExpression(FilterBuilder
                                                                                .declare()
            .where(DTParentId.class).is(null)
            .and()
            .where(DTMimeType.class).is(null)
            .finish());


    private PrototypeSortingTerm mSorting =
            PrototypeSortingTerm.create(DTLastMod.class, SortingDirection.Ascending);


    /**
     * Package-private, so only code in std.datasource.cts.queries can create instances.
     */
    QueryByFilterIdChildrenMimeTypeSortLastModAsc() {
    }

    /**
     * Each call builds a new Filter and sort, with the terms in the same order as mFilter. The
     * instance keeps no per-call state, so one instance can serve many calls.
     */
    public Query create(final Projection projection, final Id id, final MimeType mimeType) {
        final Filter filter =
                FilterBuilder.declare().where(DTParentId.class).is(id)
                             .and()
                             .where(DTMimeType.class).is(mimeType)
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
