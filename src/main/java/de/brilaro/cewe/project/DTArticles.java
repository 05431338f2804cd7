package de.brilaro.cewe.project;

import java.util.Arrays;
import java.util.List;

import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * The article ids a project orders, as written into its index entry.
 */
public class DTArticles extends ImmutableDataTransfer<DTArticles.CWArticles> {

	public DTArticles(CWArticles value) {
		super(value);
	}

	@Override
	public DTArticles setValue(CWArticles value) {
		return new DTArticles(value);
	}

	public static final class CWArticles {
		private final String[] mIds;

		private CWArticles(String[] ids) {
			mIds = ids;
		}

		public static CWArticles create(String... ids) {
			return new CWArticles(ids.clone());
		}

		/**
		 * Reads the comma separated form of {@link #toString()}.
		 */
		public static CWArticles parse(String text) {
			String t = text.trim();
			return new CWArticles(t.isEmpty() ? new String[0] : t.split(","));
		}

		/**
		 * None.
		 */
		public static CWArticles empty() {
			return new CWArticles(new String[0]);
		}

		public List<String> getIds() {
			return Arrays.asList(mIds);
		}

		/**
		 * The articles, each as an entry of its id.
		 */
		public List<Entry> getArticles() {
			List<Entry> ret = new java.util.ArrayList<>();
			for (String id : mIds) {
				ret.add(new Entry(id));
			}
			return ret;
		}

		/**
		 * One article of the list.
		 */
		public static final class Entry {
			private final String mId;

			Entry(String id) {
				mId = id;
			}

			public String getId() {
				return mId;
			}
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof CWArticles && Arrays.equals(mIds, ((CWArticles) o).mIds);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(mIds);
		}

		@Override
		public String toString() {
			return String.join(",", mIds);
		}
	}
}
