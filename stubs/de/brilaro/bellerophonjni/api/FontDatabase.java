// Stands in for the maker's native font database (bellerophon): the fonts registered beyond the
// basic ones, by id, with the accessor that reads their data when a font is needed.
package de.brilaro.bellerophonjni.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class FontDatabase {
	private static final FontDatabase INSTANCE = new FontDatabase();

	private final Map<String, FontDataAccessor> mFonts = new LinkedHashMap<>();
	private final Map<String, Boolean> mFallback = new LinkedHashMap<>();

	public interface FontDataAccessor {
		RawFont createRawFont();
	}

	public static FontDatabase getInstance() {
		return INSTANCE;
	}

	/**
	 * Registers or replaces the font of the id; a fallback font is tried for glyphs others lack.
	 */
	public synchronized void registerNonBasicFont(String id, boolean fallback, FontDataAccessor accessor) {
		mFonts.put(id, accessor);
		mFallback.put(id, fallback);
	}

	/**
	 * Reads the registered fallback fonts into a chain, in the order they were registered.
	 */
	public synchronized FontChain fallbackChain() {
		FontChain chain = new FontChain();
		for (Map.Entry<String, FontDataAccessor> e : mFonts.entrySet()) {
			if (Boolean.TRUE.equals(mFallback.get(e.getKey()))) {
				chain.addFont(e.getValue().createRawFont(), true);
			}
		}
		return chain;
	}
}
