/*
 * Defines the query model: immutable Projection, Filter, Sorting and Grouping values, made by
 * static builders and combined into a Query that withEntries receives. A filter is a flat list of
 * terms joined left to right, kept as two parallel lists that the builder fills as where/is and
 * and/or are called, so callers must alternate terms and connectives. Query.toJson and Query.parse
 * turn a query into JSON and back, naming field classes and enum constants by name, so those
 * classes must still load by name when parsed. Problems in either direction come back as
 * ProtocolError results instead of escaping as exceptions.
 */
package std.datasource.abstractions.ds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import std.Function;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.dao.ImmutableDataTransfer;
import std.datasource.cts.Capabilities;

/**
 * Runs queries on a transaction. A query names the fields to deliver (projection), the entries
 * to deliver (filter) and their order (sorting).
 */
public interface DSQuery {

	Result<Capabilities, DSErr> getCapabilities ();

	/**
	 * Hands the iterator over the matching entries to the consumer and returns its result; a
	 * query the data source does not know gives QueryNotSupported.
	 */
	<T> Result<T, DSErr> withEntries (Query query, Function<Result<T, DSErr>, Iterator<DTO>> consumer);

	/**
	 * Comparators, connectives and directions are stored in JSON by name() and read back with
	 * valueOf, so renaming a constant makes earlier stored queries fail to parse.
	 */
	enum FilterComparator {
		Is,
		GreaterOrEqual,
		Less
	}

	enum FilterConnective {
		And,
		Or
	}

	enum SortingDirection {
		Ascending,
		Descending
	}

	/**
	 * The fields to deliver; an empty list means all fields.
	 */
	final class Projection {
		private final List<Class<? extends ImmutableDataTransfer>> mProjections;

		Projection (List<Class<? extends ImmutableDataTransfer>> projections) {
			// The only callers in this file hand in a fresh list that they do not keep, so
			// wrapping it leaves the Projection unchangeable afterwards.
			mProjections = Collections.unmodifiableList(projections);
		}

		public List<Class<? extends ImmutableDataTransfer>> getProjections () {
			return mProjections;
		}

		public boolean isAll () {
			return mProjections.isEmpty();
		}

		@Override
		public String toString () {
			return isAll() ? "*" : mProjections.toString();
		}
	}

	final class ProjectionBuilder {
		/**
		 * A single shared instance can serve every all() call because its list is empty and cannot
		 * be modified.
		 */
		private static final Projection ALL = new Projection(new ArrayList<>());

		private ProjectionBuilder () {
		}

		public static Projection all () {
			return ALL;
		}

		@SafeVarargs
		public static Projection select (Class<? extends ImmutableDataTransfer>... fields) {
			// Copies the varargs array, so later writes to the caller's array do not reach the
			// Projection; select() with no fields gives an empty list, which isAll reads as all
			// fields.
			return new Projection(new ArrayList<>(Arrays.asList(fields)));
		}
	}

	/**
	 * One comparison of a field with a value.
	 */
	final class FilterTerm {
		private final Class<? extends Field> mField;
		private final FilterComparator mComparator;
		/**
		 * May be null: the query kinds build their shape-only prototypes with is(null), and toJson
		 * writes such a value with type "null".
		 */
		private final Object mValue;

		FilterTerm (Class<? extends Field> field, FilterComparator comparator, Object value) {
			mField = field;
			mComparator = comparator;
			mValue = value;
		}

		public Class<? extends Field> getField () {
			return mField;
		}

		public FilterComparator getComparator () {
			return mComparator;
		}

		public Object getValue () {
			return mValue;
		}

		@Override
		public String toString () {
			return mField.getSimpleName() + " " + mComparator + " " + mValue;
		}
	}

	/**
	 * Terms joined left to right by connectives: connectives.get(i) joins term i and term i+1.
	 */
	final class Filter {
		private final List<FilterTerm> mTerms;
		private final List<FilterConnective> mConnectives;

		/**
		 * toString and toJson read connectives.get(i - 1) for each term after the first, so a
		 * filter with n terms needs at least n - 1 connectives.
		 */
		Filter (List<FilterTerm> terms, List<FilterConnective> connectives) {
			mTerms = Collections.unmodifiableList(terms);
			mConnectives = Collections.unmodifiableList(connectives);
		}

		public List<FilterTerm> getTerms () {
			return mTerms;
		}

		public List<FilterConnective> getConnectives () {
			return mConnectives;
		}

		/**
		 * The value of the first term on the field, or null.
		 */
		public Object getValue (Class<? extends Field> field) {
			// Fields are compared by class identity and the first match wins, so a field used
			// twice yields only its first value; a term whose value is null also returns null, so
			// null can mean absent or null.
			for (FilterTerm t : mTerms) {
				if (t.mField == field) return t.mValue;
			}
			return null;
		}

		@Override
		public String toString () {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mTerms.size(); i++) {
				// For terms [DTParentId Is p, DTEntryType Is t] and connectives [And], this gives
				// "DTParentId Is p And DTEntryType Is t".
				if (i > 0) sb.append(' ').append(mConnectives.get(i - 1)).append(' ');
				sb.append(mTerms.get(i));
			}
			return sb.toString();
		}
	}

	final class FilterBuilder {
		/**
		 * where/is appends to mTerms and and/or appends to mConnectives; neither checks the order,
		 * so the caller has to alternate them.
		 */
		private final List<FilterTerm> mTerms = new ArrayList<>();
		private final List<FilterConnective> mConnectives = new ArrayList<>();

		private FilterBuilder () {
		}

		public static FilterBuilder declare () {
			return new FilterBuilder();
		}

		/**
		 * The filter without terms: every entry.
		 */
		public static Filter none () {
			return new Filter(new ArrayList<>(), new ArrayList<>());
		}

		/**
		 * Adds nothing yet; the term is appended only when is, greaterOrEqual or less is called on
		 * the returned Condition.
		 */
		public <V, F extends Field<V>> Condition<V> where (Class<F> field) {
			return new Condition<>(this, field);
		}

		public FilterBuilder and () {
			mConnectives.add(FilterConnective.And);
			return this;
		}

		public FilterBuilder or () {
			mConnectives.add(FilterConnective.Or);
			return this;
		}

		public Filter finish () {
			// Copies both lists, so calls made on the builder afterwards do not change a Filter
			// that has already been finished.
			return new Filter(new ArrayList<>(mTerms), new ArrayList<>(mConnectives));
		}

		public static final class Condition<V> {
			private final FilterBuilder mBuilder;
			private final Class<? extends Field> mField;

			Condition (FilterBuilder builder, Class<? extends Field> field) {
				mBuilder = builder;
				mField = field;
			}

			public FilterBuilder is (V value) {
				return add(FilterComparator.Is, value);
			}

			public FilterBuilder greaterOrEqual (V value) {
				return add(FilterComparator.GreaterOrEqual, value);
			}

			public FilterBuilder less (V value) {
				return add(FilterComparator.Less, value);
			}

			private FilterBuilder add (FilterComparator comparator, V value) {
				// Writes straight into the builder's lists and returns that same builder, which is
				// what lets where(...).is(...).and() chain.
				mBuilder.mTerms.add(new FilterTerm(mField, comparator, value));
				return mBuilder;
			}
		}
	}

	final class SortingTerm {
		private final Class<? extends Field> mField;
		private final SortingDirection mDirection;

		SortingTerm (Class<? extends Field> field, SortingDirection direction) {
			mField = field;
			mDirection = direction;
		}

		public Class<? extends Field> getField () {
			return mField;
		}

		public SortingDirection getDirection () {
			return mDirection;
		}

		@Override
		public boolean equals (Object o) {
			// Field classes are compared by identity; PrototypeSortingTerm.matches relies on this
			// equals through List.equals.
			return o instanceof SortingTerm && ((SortingTerm) o).mField == mField && ((SortingTerm) o).mDirection == mDirection;
		}

		@Override
		public int hashCode () {
			return Objects.hash(mField, mDirection);
		}

		@Override
		public String toString () {
			return mField.getSimpleName() + " " + mDirection;
		}
	}

	/**
	 * Sort keys, the first one ranks highest; no keys leave the order to the data source.
	 */
	final class Sorting {
		private final List<SortingTerm> mTerms;

		Sorting (List<SortingTerm> terms) {
			mTerms = Collections.unmodifiableList(terms);
		}

		public List<SortingTerm> getTerms () {
			return mTerms;
		}

		@Override
		public String toString () {
			return mTerms.toString();
		}
	}

	final class SortingBuilder {
		private final List<SortingTerm> mTerms = new ArrayList<>();

		private SortingBuilder () {
		}

		public static SortingBuilder declare () {
			return new SortingBuilder();
		}

		public static Sorting none () {
			return new Sorting(new ArrayList<>());
		}

		/**
		 * Appends a key, so the first sortBy call gives the key that ranks highest.
		 */
		public SortingBuilder sortBy (Class<? extends Field> field, SortingDirection direction) {
			mTerms.add(new SortingTerm(field, direction));
			return this;
		}

		public Sorting finish () {
			return new Sorting(new ArrayList<>(mTerms));
		}
	}

	/**
	 * Groups the entries by a field, e.g. photos by year.
	 */
	final class Grouping {
		/**
		 * AbsBasicQuery.accepts rejects every query that has a grouping, so no basic query kind
		 * matches a grouped query.
		 */
		private final Class<? extends Field> mField;

		public Grouping (Class<? extends Field> field) {
			mField = field;
		}

		public Class<? extends Field> getField () {
			return mField;
		}

		@Override
		public String toString () {
			return mField.getSimpleName();
		}
	}

	final class Query {
		/** no limit */
		public static final long UNLIMITED = -1;

		private final Projection mProjection;
		private final Filter mFilter;
		private final Sorting mSorting;
		private final Grouping mGrouping;
		private final long mLimit;
		private final long mPageSize;

		private Query (Projection projection, Filter filter, Sorting sorting, Grouping grouping, long limit, long pageSize) {
			mProjection = projection;
			mFilter = filter;
			mSorting = sorting;
			mGrouping = grouping;
			mLimit = limit;
			mPageSize = pageSize;
		}

		public static Query create (Projection projection, Filter filter, Sorting sorting) {
			// Makes a query with no grouping and UNLIMITED for both limit and page size.
			return new Query(projection, filter, sorting, null, UNLIMITED, UNLIMITED);
		}

		/**
		 * grouping may be null; a negative limit or page size means none.
		 */
		public static Query create (Projection projection, Filter filter, Sorting sorting, Grouping grouping, long limit, long pageSize) {
			return new Query(projection, filter, sorting, grouping, limit, pageSize);
		}

		public Projection getProjection () {
			return mProjection;
		}

		public Filter getFilter () {
			return mFilter;
		}

		public Sorting getSorting () {
			return mSorting;
		}

		public Grouping getGrouping () {
			return mGrouping;
		}

		public long getLimit () {
			return mLimit;
		}

		public long getPageSize () {
			return mPageSize;
		}

		/**
		 * The query as JSON, which parse reads back. Filter values may be ids, paths, enum
		 * constants, strings, numbers, booleans or null; other values are a ProtocolError.
		 */
		public Result<JSONObject, DSErr> toJson () {
			JSONObject json = new JSONObject();
			JSONArray projection = new JSONArray();
			// Projection classes are written by their full names; an empty array stands for all
			// fields.
			for (Class<?> c : mProjection.getProjections()) projection.put(c.getName());
			json.put("projection", projection);
			JSONArray terms = new JSONArray();
			for (int i = 0; i < mFilter.getTerms().size(); i++) {
				FilterTerm t = mFilter.getTerms().get(i);
				JSONObject term = new JSONObject();
				term.put("field", t.getField().getName());
				term.put("comparator", t.getComparator().name());
				// Only terms after the first carry a connective, the one joining them to the term
				// before; parse reads it back the same way.
				if (i > 0) term.put("connective", mFilter.getConnectives().get(i - 1).name());
				Object v = t.getValue();
				if (v == null) {
					term.put("type", "null");
				} else if (v instanceof Id || v instanceof Path || v instanceof String || v instanceof Boolean) {
					term.put("type", v.getClass().getSimpleName());
					term.put("value", v.toString());
				} else if (v instanceof Long || v instanceof Integer) {
					term.put("type", v.getClass().getSimpleName());
					term.put("value", ((Number) v).longValue());
				} else if (v instanceof Enum) {
					// Records the declaring class of the constant, so that parse can resolve it
					// with Enum.valueOf.
					term.put("type", "Enum");
					term.put("class", ((Enum<?>) v).getDeclaringClass().getName());
					term.put("value", ((Enum<?>) v).name());
				} else {
					// Stops at the first value it cannot write and returns only the error, never
					// partial JSON.
					return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "cannot write the filter value " + v));
				}
				terms.put(term);
			}
			json.put("filter", terms);
			JSONArray sorting = new JSONArray();
			for (SortingTerm t : mSorting.getTerms()) {
				JSONObject term = new JSONObject();
				term.put("field", t.getField().getName());
				term.put("direction", t.getDirection().name());
				sorting.put(term);
			}
			json.put("sorting", sorting);
			// The key is left out when there is no grouping; parse uses has("grouping") to restore
			// null.
			if (mGrouping != null) json.put("grouping", mGrouping.getField().getName());
			// Negative limits and page sizes, such as UNLIMITED, are written unchanged.
			json.put("limit", mLimit);
			json.put("pageSize", mPageSize);
			return Result.ok(json);
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		public static Result<Query, DSErr> parse (JSONObject json) {
			try {
				List<Class<? extends ImmutableDataTransfer>> projection = new ArrayList<>();
				JSONArray p = json.getJSONArray("projection");
				for (int i = 0; i < p.length(); i++) projection.add((Class) Class.forName(p.getString(i)));
				List<FilterTerm> terms = new ArrayList<>();
				List<FilterConnective> connectives = new ArrayList<>();
				JSONArray f = json.getJSONArray("filter");
				for (int i = 0; i < f.length(); i++) {
					JSONObject term = f.getJSONObject(i);
					// Mirrors toJson: each term after the first supplies the connective that joins
					// it to the previous one.
					if (i > 0) connectives.add(FilterConnective.valueOf(term.getString("connective")));
					Object value;
					switch (term.getString("type")) {
						case "null": value = null; break;
						case "Id": value = Id.parse(term.getString("value")).get(); break;
						case "Path": value = Path.parse(term.getString("value")).get(); break;
						case "String": value = term.getString("value"); break;
						case "Boolean": value = Boolean.valueOf(term.getString("value")); break;
						case "Long": value = term.getLong("value"); break;
						// Narrows back to int; values written from an Integer always fit.
						case "Integer": value = (int) term.getLong("value"); break;
						case "Enum": value = Enum.valueOf((Class) Class.forName(term.getString("class")), term.getString("value")); break;
						// An unknown type tag returns ProtocolError directly instead of throwing.
						default: return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "unknown filter value type " + term.getString("type")));
					}
					terms.add(new FilterTerm((Class) Class.forName(term.getString("field")), FilterComparator.valueOf(term.getString("comparator")), value));
				}
				List<SortingTerm> sorting = new ArrayList<>();
				JSONArray s = json.getJSONArray("sorting");
				for (int i = 0; i < s.length(); i++) {
					JSONObject term = s.getJSONObject(i);
					sorting.add(new SortingTerm((Class) Class.forName(term.getString("field")), SortingDirection.valueOf(term.getString("direction"))));
				}
				Grouping grouping = json.has("grouping") ? new Grouping((Class) Class.forName(json.getString("grouping"))) : null;
				return Result.ok(new Query(new Projection(projection), new Filter(terms, connectives), new Sorting(sorting), grouping, json.getLong("limit"), json.getLong("pageSize")));
			} catch (ClassNotFoundException | RuntimeException e) {
				return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "cannot read the query", e));
			}
		}

		@Override
		public String toString () {
			// The limit is shown only when it is zero or more; the page size is never shown.
			return "Query{select " + mProjection + " where " + mFilter + " order " + mSorting
				+ (mGrouping != null ? " group " + mGrouping : "") + (mLimit >= 0 ? " limit " + mLimit : "") + "}";
		}
	}
}
