/*
 * Holds the font, clipart, design and design-style ids a project depends on as an immutable data
 * transfer, and converts them to and from JSON. A CCWDependencies collects ids by adding them to
 * the sets that CWDependencies shows only through unmodifiable views. The Serializer writes each
 * set as a JSON array under a fixed key, and read rebuilds a collector from those arrays. setValue
 * leaves this object unchanged and wraps the new value in a new instance.
 */
package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * The downloadable content a project needs (fonts, cliparts, designs, design styles), kept in the
 * project index so it can be fetched before the project opens.
 */
public class DTDependencies extends ImmutableDataTransfer<DTDependencies.CWDependencies> {

	/**
	 * JSON keys of the four arrays; write and read share them, so a renamed key makes stored
	 * dependencies read back empty.
	 */
	private static final String FONTS = "fonts";
	private static final String CLIPART = "clipart";
	private static final String DESIGNS = "designs";
	private static final String DESIGN_STYLES = "designStyles";

	/**
	 * The dependencies, read only.
	 */
	public static class CWDependencies {
		/**
		 * LinkedHashSet keeps insertion order and drops duplicates, so adding "A", "B", "A" stores
		 * [A, B].
		 */
		final Set<String> mFonts = new LinkedHashSet<>();
		final Set<String> mClipart = new LinkedHashSet<>();
		final Set<String> mDesigns = new LinkedHashSet<>();
		final Set<String> mDesignStyles = new LinkedHashSet<>();

		/**
		 * Names of the fonts.
		 */
		public Collection<String> getFonts() {
			// A read-only view, not a copy: later additions through a CCWDependencies show up in
			// it.
			return Collections.unmodifiableSet(mFonts);
		}

		public Collection<String> getClipart() {
			return Collections.unmodifiableSet(mClipart);
		}

		public Collection<String> getDesigns() {
			return Collections.unmodifiableSet(mDesigns);
		}

		public Collection<String> getDesignStyles() {
			return Collections.unmodifiableSet(mDesignStyles);
		}
	}

	/**
	 * Dependencies being collected; each id is kept once.
	 */
	public static class CCWDependencies extends CWDependencies {

		public void addFonts(String... fonts) {
			Collections.addAll(mFonts, fonts);
		}

		public void addClipart(String... clipart) {
			Collections.addAll(mClipart, clipart);
		}

		public void addDesigns(String... designs) {
			Collections.addAll(mDesigns, designs);
		}

		public void addDesignStyles(String... designStyles) {
			Collections.addAll(mDesignStyles, designStyles);
		}
	}

	/**
	 * Writes dependencies to JSON and reads them back.
	 */
	public static class Serializer {

		public void write(DTDependencies dt, JSONObject to) {
			CWDependencies d = dt.getValue();
			to.put(FONTS, new JSONArray(d.mFonts));
			to.put(CLIPART, new JSONArray(d.mClipart));
			to.put(DESIGNS, new JSONArray(d.mDesigns));
			to.put(DESIGN_STYLES, new JSONArray(d.mDesignStyles));
		}

		/**
		 * Missing lists read as empty.
		 */
		public Object read(JSONObject from) {
			// Fills a collector because only its sets are written here; the wrapped result is
			// returned as a plain Object.
			CCWDependencies d = new CCWDependencies();
			readInto(from.optJSONArray(FONTS), d.mFonts);
			readInto(from.optJSONArray(CLIPART), d.mClipart);
			readInto(from.optJSONArray(DESIGNS), d.mDesigns);
			readInto(from.optJSONArray(DESIGN_STYLES), d.mDesignStyles);
			return new DTDependencies(d);
		}

		private static void readInto(JSONArray a, Set<String> to) {
			// A null array, as for a missing list, leaves the set empty.
			if (a == null) {
				return;
			}
			for (int i = 0; i < a.length(); i++) {
				// Repeated entries in the stored array collapse into one.
				to.add(a.getString(i));
			}
		}
	}

	/**
	 * A single shared instance serves every call, since the serializer keeps no state.
	 */
	private static final Serializer SERIALIZER = new Serializer();

	public DTDependencies(CWDependencies value) {
		super(value);
	}

	public static Serializer serializer() {
		return SERIALIZER;
	}

	@Override
	public DTDependencies setValue(CWDependencies value) {
		return new DTDependencies(value);
	}
}
