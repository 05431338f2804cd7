package std.datasource.cts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.ds.DSQuery;

/**
 * The shape of a filter: its fields, comparators and connectives, without the values.
 */
public final class PrototypeFilteringTerm {

	private final List<Class<? extends Field>> mFields;
	private final List<DSQuery.FilterComparator> mComparators;
	private final List<DSQuery.FilterConnective> mConnectives;

	private PrototypeFilteringTerm (List<Class<? extends Field>> fields, List<DSQuery.FilterComparator> comparators, List<DSQuery.FilterConnective> connectives) {
		mFields = fields;
		mComparators = comparators;
		mConnectives = connectives;
	}

	/**
	 * The shape of the given filter; its values are ignored.
	 */
	public static PrototypeFilteringTerm fromExpression (DSQuery.Filter filter) {
		List<Class<? extends Field>> fields = new ArrayList<>();
		List<DSQuery.FilterComparator> comparators = new ArrayList<>();
		for (DSQuery.FilterTerm term : filter.getTerms()) {
			fields.add(term.getField());
			comparators.add(term.getComparator());
		}
		return new PrototypeFilteringTerm(fields, comparators, new ArrayList<>(filter.getConnectives()));
	}

	/**
	 * The shape of a filter with the single term "field comparator value".
	 */
	public static PrototypeFilteringTerm fromExpression (DSQuery.FilterComparator comparator, Class<? extends Field> field) {
		return new PrototypeFilteringTerm(Collections.<Class<? extends Field>>singletonList(field), Collections.singletonList(comparator), Collections.<DSQuery.FilterConnective>emptyList());
	}

	/**
	 * True if the filter has exactly this shape: the same fields with the same comparators and
	 * connectives, in the same order.
	 */
	public boolean matches (DSQuery.Filter filter) {
		List<DSQuery.FilterTerm> terms = filter.getTerms();
		if (terms.size() != mFields.size()) return false;
		for (int i = 0; i < terms.size(); i++) {
			if (terms.get(i).getField() != mFields.get(i) || terms.get(i).getComparator() != mComparators.get(i)) return false;
		}
		return filter.getConnectives().equals(mConnectives);
	}
}
