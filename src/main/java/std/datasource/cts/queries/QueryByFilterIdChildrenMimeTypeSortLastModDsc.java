/*
 * Builds queries for entries with a given DTParentId and a given DTMimeType, ordered by DTLastMod
 * descending. The prototype filter and sorting fields state this shape for AbsBasicQuery through
 * getFilter and getSorting. create fills in real values, and createAccess wraps the resulting
 * Query in a QueryByFilterIdChildrenAccess. It differs from the ascending variant only in sort
 * direction.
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

public  final class QueryByFilterIdChildrenMimeTypeSortLastModDsc
        extends AbsBasicQuery<QueryByFilterIdChildrenAccess> {

    /**
     * This shape is what getFilter returns: DTParentId and DTMimeType terms joined by and, each
     * given null. create builds its filter separately, so both must change together to describe
     * the same query.
     */
    private PrototypeFilteringTerm mFilter = PrototypeFilteringTerm.fromExpression(
            FilterBuilder.declare()
            .where(DTParentId.class).is(null)
            .and()
            .where(DTMimeType.class).is(null)
            .finish());

    private PrototypeSortingTerm mSorting =
            PrototypeSortingTerm.create(DTLastMod.class, SortingDirection.Descending);


    /**
     * Package-private; instances come only from code in the same package.
     */
    QueryByFilterIdChildrenMimeTypeSortLastModDsc() {
    }

    /**
     * Builds a new Filter and sort on each call, with terms in the prototype's order. The result
     * sorts by DTLastMod descending, matching mSorting.
     */
    public Query create(final Projection projection, final Id id, final MimeType mimeType) {
        final Filter filter =
                FilterBuilder.declare().where(DTParentId.class).is(id)
                             .and()
                             .where(DTMimeType.class).is(mimeType)
                             .finish();

        SortingBuilder sb = SortingBuilder.declare();
        sb.sortBy(DTLastMod.class, SortingDirection.Descending);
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
