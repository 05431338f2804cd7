// Stands in for the maker's native font fallback chain (bellerophon): the fonts to try in order.
package de.brilaro.bellerophonjni.api;

import java.util.ArrayList;
import java.util.List;

public class FontChain implements AutoCloseable {
	private final List<RawFont> mFonts = new ArrayList<>();

	public synchronized void addFont(RawFont font, boolean fallbackOnly) {
		if (font == null) {
			return;
		}
		if (fallbackOnly) {
			mFonts.add(font);
		} else {
			mFonts.add(0, font);
		}
	}

	public synchronized List<RawFont> getFonts() {
		return new ArrayList<>(mFonts);
	}

	@Override
	public synchronized void close() {
		mFonts.clear();
	}
}
