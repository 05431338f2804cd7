/*
 * Builds queries for the children of one parent that have one mime type, without sorting, and
 * reads those two values back out. create puts both values into a filter. getFilter and getSorting
 * give the base class a filter of the same shape with null values, and no sorting. createAccess
 * wraps a given query in an access object whose getters read the values from that query's filter.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTMimeType.MimeType;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery.FilterBuilder;
import std.datasource.abstractions.ds.DSQuery.Projection;
import std.datasource.abstractions.ds.DSQuery.Query;
import std.datasource.abstractions.ds.DSQuery.SortingBuilder;
import std.datasource.cts.PrototypeFilteringTerm;
import std.datasource.cts.PrototypeSortingTerm;

/**
 * The children of the entry with the given id that have the given mime type.
 */
public final class QueryByFilterIdChildrenMimeType extends AbsBasicQuery<QueryByFilterIdChildrenMimeType.QueryByFilterIdChildrenMimeTypeAccess> {

	/**
	 * The null values only give the shape of the filter: parent id and mime type, joined by and.
	 * The real values come from create.
	 */
	private final PrototypeFilteringTerm mFilter = PrototypeFilteringTerm.fromExpression(FilterBuilder.declare()
		.where(DTParentId.class).is(null)
		.and()
		.where(DTMimeType.class).is(null)
		.finish());

	QueryByFilterIdChildrenMimeType () {
	}

	public Query create (final Projection projection, final Id id, final MimeType mimeType) {
		return Query.create(projection, FilterBuilder.declare().where(DTParentId.class).is(id).and().where(DTMimeType.class).is(mimeType).finish(), SortingBuilder.none());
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
	protected QueryByFilterIdChildrenMimeTypeAccess createAccess (final Query query) {
		return new QueryByFilterIdChildrenMimeTypeAccess(query);
	}

	public static final class QueryByFilterIdChildrenMimeTypeAccess {
		private final Query mQuery;

		QueryByFilterIdChildrenMimeTypeAccess (Query query) {
			mQuery = query;
		}

		public Id getParentId () {
			// The cast holds for a query built by create, which puts an Id under DTParentId and a
			// MimeType under DTMimeType.
			return (Id) mQuery.getFilter().getValue(DTParentId.class);
		}

		public MimeType getMimeType () {
			return (MimeType) mQuery.getFilter().getValue(DTMimeType.class);
		}
	}
}
