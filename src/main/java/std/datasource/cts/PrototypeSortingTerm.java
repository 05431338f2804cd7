package std.datasource.cts;

import java.util.ArrayList;
import java.util.List;

import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.ds.DSQuery;

/**
 * The sort keys a kind of query has; none for an unsorted query.
 */
public final class PrototypeSortingTerm {

	private static final PrototypeSortingTerm NONE = new PrototypeSortingTerm(DSQuery.SortingBuilder.none());

	private final DSQuery.Sorting mSorting;

	private PrototypeSortingTerm (DSQuery.Sorting sorting) {
		mSorting = sorting;
	}

	public static PrototypeSortingTerm none () {
		return NONE;
	}

	public static PrototypeSortingTerm create (Class<? extends Field> field, DSQuery.SortingDirection direction) {
		return new PrototypeSortingTerm(DSQuery.SortingBuilder.declare().sortBy(field, direction).finish());
	}

	/**
	 * True if the sorting has the same keys in the same order and directions.
	 */
	public boolean matches (DSQuery.Sorting sorting) {
		List<DSQuery.SortingTerm> a = new ArrayList<>(sorting.getTerms());
		return a.equals(mSorting.getTerms());
	}
}
