package std.datasource.abstractions.dao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import std.Optional;
import std.datasource.DataSource;

/**
 * Names an entry across all data sources: the id of its data source and a list of segments. Its
 * text form is JSON, e.g. {"p":["a","b"],"f":"","i":"fs"}, which parse reads back.
 */
public final class Id implements Serializable, Comparable<Id> {

	private static final long serialVersionUID = 1L;

	private final String mDataSourceId;
	private final List<String> mSegments;
	// the "f" member of the text form; kept as read, empty for created ids
	private final String mFlavor;

	private Id (String dataSourceId, List<String> segments, String flavor) {
		if (dataSourceId == null) throw new IllegalArgumentException("the data source id must not be null");
		mDataSourceId = dataSourceId;
		mSegments = Collections.unmodifiableList(new ArrayList<>(segments));
		mFlavor = flavor;
	}

	public static Id create (String dataSourceId, String... segments) {
		return new Id(dataSourceId, Arrays.asList(segments), "");
	}

	public static Id create (DataSource dataSource, String... segments) {
		return create(dataSource.getId(), segments);
	}

	public static Id create (String dataSourceId, Path path) {
		return new Id(dataSourceId, path.getSegments(), "");
	}

	/**
	 * The id without segments: the root of the data source.
	 */
	public static Id createEmpty (String dataSourceId) {
		return new Id(dataSourceId, Collections.<String>emptyList(), "");
	}

	public static Id createChild (Id parent, String... segments) {
		List<String> l = new ArrayList<>(parent.mSegments);
		l.addAll(Arrays.asList(segments));
		return new Id(parent.mDataSourceId, l, parent.mFlavor);
	}

	/**
	 * Reads the text form that toString writes; anything else gives none.
	 */
	public static Optional<Id> parse (String text) {
		if (text == null) return Optional.none();
		try {
			JSONObject json = new JSONObject(text);
			String dataSourceId = json.getString("i");
			JSONArray array = json.getJSONArray("p");
			List<String> segments = new ArrayList<>(array.length());
			for (int i = 0; i < array.length(); i++) {
				segments.add(array.getString(i));
			}
			return Optional.some(new Id(dataSourceId, segments, json.optString("f", "")));
		} catch (JSONException | RuntimeException e) {
			return Optional.none();
		}
	}

	public String getDataSourceId () {
		return mDataSourceId;
	}

	/**
	 * The same segments as an id of another data source.
	 */
	public Id setDataSourceId (String dataSourceId) {
		return new Id(dataSourceId, mSegments, mFlavor);
	}

	public int getSegmentCount () {
		return mSegments.size();
	}

	public String getSegment (int index) {
		return mSegments.get(index);
	}

	/**
	 * The last segment; empty for an empty id.
	 */
	public String getLastSegment () {
		return mSegments.isEmpty() ? "" : mSegments.get(mSegments.size() - 1);
	}

	public boolean isEmpty () {
		return mSegments.isEmpty();
	}

	/**
	 * The id with the last segment removed; none for an empty id.
	 */
	public Optional<Id> getStructuralParent () {
		if (mSegments.isEmpty()) return Optional.none();
		return Optional.some(new Id(mDataSourceId, mSegments.subList(0, mSegments.size() - 1), mFlavor));
	}

	/**
	 * The segments below base, as an id of the given data source. An id that does not start with
	 * the segments of base keeps all its segments.
	 */
	public Id relativeTo (String dataSourceId, Id base) {
		int n = base.mSegments.size();
		if (n <= mSegments.size() && mSegments.subList(0, n).equals(base.mSegments)) {
			return new Id(dataSourceId, mSegments.subList(n, mSegments.size()), mFlavor);
		}
		return new Id(dataSourceId, mSegments, mFlavor);
	}

	/**
	 * Every segment is preceded by the separator, like Path.join.
	 */
	public String join (String separator) {
		return toPath().join(separator);
	}

	public Path toPath () {
		return new Path(mSegments);
	}

	public String toJson () {
		StringBuilder sb = new StringBuilder("{\"p\":[");
		for (int i = 0; i < mSegments.size(); i++) {
			if (i > 0) sb.append(',');
			sb.append(JSONObject.quote(mSegments.get(i)));
		}
		sb.append("],\"f\":").append(JSONObject.quote(mFlavor));
		sb.append(",\"i\":").append(JSONObject.quote(mDataSourceId)).append('}');
		return sb.toString();
	}

	static int compareSegments (List<String> a, List<String> b) {
		int n = Math.min(a.size(), b.size());
		for (int i = 0; i < n; i++) {
			int c = a.get(i).compareTo(b.get(i));
			if (c != 0) return c;
		}
		return Integer.compare(a.size(), b.size());
	}

	@Override
	public int compareTo (Id o) {
		int c = mDataSourceId.compareTo(o.mDataSourceId);
		if (c != 0) return c;
		c = compareSegments(mSegments, o.mSegments);
		return c != 0 ? c : mFlavor.compareTo(o.mFlavor);
	}

	@Override
	public boolean equals (Object o) {
		if (this == o) return true;
		if (!(o instanceof Id)) return false;
		Id id = (Id) o;
		return mDataSourceId.equals(id.mDataSourceId) && mSegments.equals(id.mSegments) && mFlavor.equals(id.mFlavor);
	}

	@Override
	public int hashCode () {
		return 31 * (31 * mDataSourceId.hashCode() + mSegments.hashCode()) + mFlavor.hashCode();
	}

	@Override
	public String toString () {
		return toJson();
	}
}
