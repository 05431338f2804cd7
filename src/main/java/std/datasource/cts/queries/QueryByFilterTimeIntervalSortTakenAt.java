/*
 * Shared base of the two taken-at interval queries, which differ only in sort direction. create
 * builds a Query with two AND-joined filter terms on DTTakenAt and a sort in the subclass's
 * direction. getIntervalStart and getIntervalStop read those terms back by position from the query
 * the instance holds. Subclasses pass the direction and query through the constructor and produce
 * bound instances in createAccess.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.ds.DSQuery.FilterBuilder;
import std.datasource.abstractions.ds.DSQuery.Projection;
import std.datasource.abstractions.ds.DSQuery.Query;
import std.datasource.abstractions.ds.DSQuery.SortingBuilder;
import std.datasource.abstractions.ds.DSQuery.SortingDirection;
import std.datasource.cts.PrototypeFilteringTerm;
import std.datasource.cts.PrototypeSortingTerm;

/**
 * The entries taken at or after the interval start and before its stop (milliseconds since the
 * epoch), sorted by the time taken.
 */
public abstract class QueryByFilterTimeIntervalSortTakenAt<Q extends QueryByFilterTimeIntervalSortTakenAt<Q>> extends AbsBasicQuery<Q> {

	/**
	 * Prototype of create's two terms, in the same order; the null values only give the shape.
	 */
	private final PrototypeFilteringTerm mFilter = PrototypeFilteringTerm.fromExpression(FilterBuilder.declare()
		.where(DTTakenAt.class).greaterOrEqual(null)
		.and()
		.where(DTTakenAt.class).less(null)
		.finish());
	/**
	 * Set by the subclass; used both by create and by getSorting.
	 */
	private final SortingDirection mDirection;
	private final Query mQuery;

	QueryByFilterTimeIntervalSortTakenAt (SortingDirection direction, Query query) {
		mDirection = direction;
		mQuery = query;
	}

	/**
	 * Start is inclusive and stop exclusive: create(p, 1000, 2000) admits taken-at values 1000
	 * through 1999.
	 */
	public Query create (final Projection projection, final long start, final long stop) {
		return Query.create(projection,
			FilterBuilder.declare().where(DTTakenAt.class).greaterOrEqual(start).and().where(DTTakenAt.class).less(stop).finish(),
			SortingBuilder.declare().sortBy(DTTakenAt.class, mDirection).finish());
	}

	public long getIntervalStart () {
		// Term 0 is the greaterOrEqual term because create adds it first; with create(p, 1000,
		// 2000) this returns 1000 and getIntervalStop returns 2000.
		return (Long) mQuery.getFilter().getTerms().get(0).getValue();
	}

	public long getIntervalStop () {
		return (Long) mQuery.getFilter().getTerms().get(1).getValue();
	}

	@Override
	protected PrototypeSortingTerm getSorting () {
		// Built anew on each call from mDirection, so it always agrees with the sort that create
		// uses.
		return PrototypeSortingTerm.create(DTTakenAt.class, mDirection);
	}

	@Override
	protected PrototypeFilteringTerm getFilter () {
		return mFilter;
	}
}
