/*
 * Query kind for the children of an entry that have one entry type: DTParentId Is id And
 * DTEntryType Is type. create builds this filter. The accepts method from AbsBasicQuery admits
 * only filters with exactly these two terms in this order, joined by And, with no sort keys and no
 * grouping. The access object reads both values back.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTEntryType.EntryType;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery.FilterBuilder;
import std.datasource.abstractions.ds.DSQuery.Projection;
import std.datasource.abstractions.ds.DSQuery.Query;
import std.datasource.abstractions.ds.DSQuery.SortingBuilder;
import std.datasource.cts.PrototypeFilteringTerm;
import std.datasource.cts.PrototypeSortingTerm;

/**
 * The children of the entry with the given id that have the given entry type.
 */
public final class QueryByFilterIdChildrenEntryType extends AbsBasicQuery<QueryByFilterIdChildrenEntryType.QueryByFilterIdChildrenEntryTypeAccess> {

	/**
	 * Values are set to null because fromExpression keeps only fields, comparators and
	 * connectives. A query with the terms swapped or joined by or does not match this prototype.
	 */
	private final PrototypeFilteringTerm mFilter = PrototypeFilteringTerm.fromExpression(FilterBuilder.declare()
		.where(DTParentId.class).is(null)
		.and()
		.where(DTEntryType.class).is(null)
		.finish());

	QueryByFilterIdChildrenEntryType () {
	}

	public Query create (final Projection projection, final Id id, final EntryType entryType) {
		// Must keep the term order and the And of the prototype, or the queries it builds would
		// not be accepted.
		return Query.create(projection, FilterBuilder.declare().where(DTParentId.class).is(id).and().where(DTEntryType.class).is(entryType).finish(), SortingBuilder.none());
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
	protected QueryByFilterIdChildrenEntryTypeAccess createAccess (final Query query) {
		return new QueryByFilterIdChildrenEntryTypeAccess(query);
	}

	public static final class QueryByFilterIdChildrenEntryTypeAccess {
		private final Query mQuery;

		QueryByFilterIdChildrenEntryTypeAccess (Query query) {
			mQuery = query;
		}

		public Id getParentId () {
			return (Id) mQuery.getFilter().getValue(DTParentId.class);
		}

		public EntryType getEntryType () {
			// The cast relies on create having stored an EntryType; a null value comes back as
			// null.
			return (EntryType) mQuery.getFilter().getValue(DTEntryType.class);
		}
	}
}
