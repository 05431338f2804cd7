package std.datasource.abstractions.dao;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import std.Optional;

/**
 * An absolute path inside a data source: a list of segments below its root. The text form starts
 * with the separator, e.g. "/a/b"; the root is "/".
 */
public final class Path implements Serializable, Comparable<Path> {

	private static final long serialVersionUID = 1L;

	private static final Path ROOT = new Path(Collections.<String>emptyList());

	private final List<String> mSegments;

	Path (List<String> segments) {
		mSegments = Collections.unmodifiableList(new ArrayList<>(segments));
	}

	public static Path getRoot () {
		return ROOT;
	}

	/**
	 * Each argument is one segment; no arguments give the root.
	 */
	public static Path create (String... segments) {
		return new Path(Arrays.asList(segments));
	}

	public static Path createChild (Path parent, String... segments) {
		List<String> l = new ArrayList<>(parent.mSegments);
		l.addAll(Arrays.asList(segments));
		return new Path(l);
	}

	/**
	 * The segments of head followed by those of tail.
	 */
	public static Path merge (Path head, Path tail) {
		List<String> l = new ArrayList<>(head.mSegments);
		l.addAll(tail.mSegments);
		return new Path(l);
	}

	/**
	 * This path followed by the segments of tail.
	 */
	public Path concate (Path tail) {
		return merge(this, tail);
	}

	public static Path fromFile (File file) {
		return parse(file.getAbsolutePath()).get();
	}

	/**
	 * Splits at '/'; a leading separator is optional and empty segments are dropped, so "a/b",
	 * "/a/b" and "/a//b/" are the same path and "/" is the root. Null or an empty text gives none.
	 */
	public static Optional<Path> parse (String text) {
		if (text == null || text.isEmpty()) return Optional.none();
		List<String> l = new ArrayList<>();
		for (String s : text.split("/")) {
			if (!s.isEmpty()) l.add(s);
		}
		return Optional.some(new Path(l));
	}

	List<String> getSegments () {
		return mSegments;
	}

	public int getSegmentCount () {
		return mSegments.size();
	}

	public String getSegment (int index) {
		return mSegments.get(index);
	}

	/**
	 * The last segment; empty for the root.
	 */
	public String getName () {
		return mSegments.isEmpty() ? "" : mSegments.get(mSegments.size() - 1);
	}

	public Optional<Path> getParent () {
		if (mSegments.isEmpty()) return Optional.none();
		return Optional.some(new Path(mSegments.subList(0, mSegments.size() - 1)));
	}

	public boolean startsWith (Path prefix) {
		if (prefix.mSegments.size() > mSegments.size()) return false;
		return mSegments.subList(0, prefix.mSegments.size()).equals(prefix.mSegments);
	}

	/**
	 * The segments below base, e.g. "/a/b/c" relative to "/a" is "/b/c". A path that does not
	 * start with base is returned unchanged.
	 */
	public Path relativeTo (Path base) {
		if (!startsWith(base)) return this;
		return new Path(mSegments.subList(base.mSegments.size(), mSegments.size()));
	}

	/**
	 * Every segment is preceded by the separator, so the root joins to the separator alone.
	 */
	public String join (String separator) {
		if (mSegments.isEmpty()) return separator;
		StringBuilder sb = new StringBuilder();
		for (String s : mSegments) {
			sb.append(separator).append(s);
		}
		return sb.toString();
	}

	public Id toId (String dataSourceId) {
		return Id.create(dataSourceId, this);
	}

	@Override
	public int compareTo (Path o) {
		return Id.compareSegments(mSegments, o.mSegments);
	}

	@Override
	public boolean equals (Object o) {
		return o instanceof Path && ((Path) o).mSegments.equals(mSegments);
	}

	@Override
	public int hashCode () {
		return mSegments.hashCode();
	}

	@Override
	public String toString () {
		return join("/");
	}
}
