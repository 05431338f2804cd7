package std.datasource.cts.queries;

import std.Optional;
import std.datasource.abstractions.ds.DSQuery.Query;
import std.datasource.cts.PrototypeFilteringTerm;
import std.datasource.cts.PrototypeSortingTerm;
import std.datasource.cts.QueryMaster;

/**
 * A query kind given by the shape of its filter and its sorting. apply gives typed access to the
 * values of a query of this kind.
 */
public abstract class AbsBasicQuery<A> implements QueryMaster {

	protected abstract PrototypeSortingTerm getSorting ();

	protected abstract PrototypeFilteringTerm getFilter ();

	protected abstract A createAccess (Query query);

	/**
	 * True if the query has the filter shape and sorting of this kind and no grouping.
	 */
	@Override
	public boolean accepts (Query query) {
		return getFilter().matches(query.getFilter()) && getSorting().matches(query.getSorting()) && query.getGrouping() == null;
	}

	/**
	 * The access to the query's values if the query is of this kind, else none.
	 */
	public Optional<A> apply (Query query) {
		return accepts(query) ? Optional.some(createAccess(query)) : Optional.<A>none();
	}

	@Override
	public String toString () {
		return getClass().getSimpleName();
	}
}
