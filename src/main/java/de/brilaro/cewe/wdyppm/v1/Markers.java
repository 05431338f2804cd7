package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The markers of an area: sets of values, each in a namespace. Enum-valued namespaces store the
 * constants' names.
 */
@Root(name = "markers")
public class Markers implements Hashable, Serializable {

	public enum Namespace {
		/**
		 * Ids of the add-ons an area belongs to.
		 */
		ADDONS,
		/**
		 * Areas whose content is produced in place of the area's own.
		 */
		AREA_ALTERNATIVE_PRODUCTION_CONTENT,
		/**
		 * Ids of areas whose content is entangled (one content shown in several areas).
		 */
		AREA_SET_ENTANGLED,
		/**
		 * Keys shared with document properties (e.g. a video's area set meta).
		 */
		AREA_SET_META,
		/**
		 * The area's sub types ({@link de.brilaro.cewe.ppm.AreaSubType}).
		 */
		AREA_SUBTYPE,
		/**
		 * The area's {@link AreaFlag}s.
		 */
		AREA_FLAG,
		/**
		 * The area's {@link AreaRestrictionFlag}s.
		 */
		AREA_RESTRICTION,
		/**
		 * The area's {@link AreaState}, at most one.
		 */
		AREA_STATE
	}

	public enum AreaFlagCategory {
		INFO,
		WARNING,
		ERROR
	}

	/**
	 * Why an area's content is missing or being worked on.
	 */
	public enum AreaFlag {
		LOADING(AreaFlagCategory.INFO),
		ACCESS_DENIED(AreaFlagCategory.ERROR),
		ENTRY_NOT_FOUND(AreaFlagCategory.ERROR),
		CHANNEL_ERROR(AreaFlagCategory.WARNING),
		SERVICE_ERROR(AreaFlagCategory.WARNING),
		NOT_DECODABLE(AreaFlagCategory.ERROR),
		UNKNOWN_ERROR(AreaFlagCategory.ERROR);

		private final AreaFlagCategory mCategory;

		AreaFlag(AreaFlagCategory category) {
			mCategory = category;
		}

		public AreaFlagCategory getCategory() {
			return mCategory;
		}
	}

	/**
	 * What the user may not change on an area.
	 */
	public enum AreaRestrictionFlag {
		FIXED_TOP_LEFT,
		FIXED_WIDTH_HEIGHT,
		FIXED_ASPECT_RATIO,
		FIXED_ROTATION,
		FIXED_AUTO_ROTATION,
		FIXED_INNER_MATRIX,
		FIXED_REMOVAL_AREA,
		FIXED_REMOVAL_CONTENT,
		/** The content is fixed; only the background colour may change. */
		FIXED_CONTENT_VARIABLE_BACKGROUND
	}

	/**
	 * The state of an area's resource.
	 */
	public enum AreaState {
		ALL_OK(null),
		ERR_RES_MISSING(AreaFlagCategory.ERROR),
		ERR_RES_ONLY_IN_CACHE(AreaFlagCategory.WARNING);

		private final AreaFlagCategory mCategory;

		AreaState(AreaFlagCategory category) {
			mCategory = category;
		}

		/**
		 * The category of the state; null for {@link #ALL_OK}.
		 */
		public AreaFlagCategory getCategory() {
			return mCategory;
		}
	}

	/**
	 * The values of one namespace.
	 */
	public static class MarkerSet<T> implements Iterable<T> {
		private final Markers mMarkers;
		private final Namespace mNamespace;
		private final Class<T> mType;

		MarkerSet(Markers markers, Namespace namespace, Class<T> type) {
			mMarkers = markers;
			mNamespace = namespace;
			mType = type;
		}

		private String toText(T value) {
			return value instanceof Enum ? ((Enum<?>) value).name() : (String) value;
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		private T fromText(String s) {
			return mType.isEnum() ? (T) Enum.valueOf((Class) mType, s) : (T) s;
		}

		public int getSize() {
			synchronized (mMarkers) {
				Set<String> s = mMarkers.mValues.get(mNamespace);
				return s == null ? 0 : s.size();
			}
		}

		public boolean has(T value) {
			synchronized (mMarkers) {
				Set<String> s = mMarkers.mValues.get(mNamespace);
				return s != null && s.contains(toText(value));
			}
		}

		public void put(T value) {
			synchronized (mMarkers) {
				mMarkers.mValues.computeIfAbsent(mNamespace, k -> new TreeSet<>()).add(toText(value));
			}
		}

		public void remove(T value) {
			synchronized (mMarkers) {
				Set<String> s = mMarkers.mValues.get(mNamespace);
				if (s != null) {
					s.remove(toText(value));
					if (s.isEmpty()) {
						mMarkers.mValues.remove(mNamespace);
					}
				}
			}
		}

		public void removeAll() {
			synchronized (mMarkers) {
				mMarkers.mValues.remove(mNamespace);
			}
		}

		/**
		 * Iterates over a snapshot of the values.
		 */
		@Override
		public Iterator<T> iterator() {
			List<T> ret = new ArrayList<>();
			synchronized (mMarkers) {
				Set<String> s = mMarkers.mValues.get(mNamespace);
				if (s != null) {
					for (String v : s) {
						ret.add(fromText(v));
					}
				}
			}
			return ret.iterator();
		}
	}

	/**
	 * One stored marker.
	 */
	@Root(name = "marker")
	public static class Entry implements Serializable {
		@Attribute
		String ns;
		@Attribute
		String value;
	}

	@ElementList(entry = "marker")
	private List<Entry> entries;

	private transient Map<Namespace, Set<String>> mValues = new TreeMap<>();

	public MarkerSet<String> get(Namespace namespace) {
		return new MarkerSet<>(this, namespace, String.class);
	}

	public <T> MarkerSet<T> get(Namespace namespace, Class<T> type) {
		return new MarkerSet<>(this, namespace, type);
	}

	static Markers createCopy(Markers m) {
		Markers t = new Markers();
		synchronized (m) {
			m.restore();
			for (Map.Entry<Namespace, Set<String>> e : m.mValues.entrySet()) {
				t.mValues.put(e.getKey(), new TreeSet<>(e.getValue()));
			}
		}
		return t;
	}

	/**
	 * Writes the values into the stored entries.
	 */
	synchronized void store() {
		restore();
		entries = new ArrayList<>();
		for (Map.Entry<Namespace, Set<String>> e : mValues.entrySet()) {
			for (String v : e.getValue()) {
				Entry en = new Entry();
				en.ns = e.getKey().name();
				en.value = v;
				entries.add(en);
			}
		}
	}

	/**
	 * Reads the stored entries once after unmarshalling; entries of unknown namespaces are dropped.
	 */
	synchronized void restore() {
		if (mValues == null) {
			mValues = new TreeMap<>();
		}
		if (entries != null && mValues.isEmpty()) {
			for (Entry en : entries) {
				Namespace ns;
				try {
					ns = Namespace.valueOf(en.ns);
				} catch (IllegalArgumentException | NullPointerException e) {
					continue;
				}
				mValues.computeIfAbsent(ns, k -> new TreeSet<>()).add(en.value);
			}
			entries = null;
		}
	}

	@Override
	public synchronized void hash(HashCalculator hc) {
		restore();
		for (Map.Entry<Namespace, Set<String>> e : mValues.entrySet()) {
			if (e.getKey() == Namespace.AREA_FLAG || e.getKey() == Namespace.AREA_STATE) {
				// transient findings about the content, not part of the design
				continue;
			}
			hc.update(e.getKey().name());
			for (String v : e.getValue()) {
				hc.update(v);
			}
		}
	}

	@Override
	public synchronized boolean equals(Object o) {
		if (!(o instanceof Markers)) {
			return false;
		}
		restore();
		Markers m = (Markers) o;
		synchronized (m) {
			m.restore();
			return mValues.equals(m.mValues);
		}
	}

	@Override
	public synchronized int hashCode() {
		restore();
		return mValues.hashCode();
	}
}
