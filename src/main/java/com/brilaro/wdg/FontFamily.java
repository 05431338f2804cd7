package com.brilaro.wdg;

import de.brilaro.core.collections.Collections;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection of all typefaces which belong to one font family name.
 */
public class FontFamily {
    private List<ITypeface> mTypefaces = new ArrayList<>();
    private final String mFamilyName;

    public FontFamily(String familyName) {
        mFamilyName = familyName;
    }

    /**
     * Keeps at most one typeface per FontStyle. One with an equal style (weight, width and slant)
     * is removed before adding, so the newest one wins.
     */
    synchronized void addTypeface(final ITypeface typeface) {
        // remove any other first, bad but better than several
        Collections.removeIfFirst(mTypefaces, input -> input.getFontStyle().equals(typeface.getFontStyle()));
        mTypefaces.add(typeface);
    }

    public synchronized ArrayList<ITypeface> getTypefaces() {
        // Returns a copy, so callers can iterate without holding the lock.
        return new ArrayList<>(mTypefaces);
    }

    public String getName() {
        return mFamilyName;
    }

    /**
     * Returns null for an empty family. On equal distance the earlier typeface is kept, since only
     * a strictly smaller diff replaces it.
     */
    public synchronized ITypeface getTypeface(FontStyle.Weight weight, FontStyle.Slant slant) {
        ITypeface best = null;

        // picks the typeface whose weight and slant distance is the smallest
        int smallestDiff = Integer.MAX_VALUE;
        int referenceValue = weight.getValue();
        // Slant values 0 and 1 become 0 and 500. Example: asking for 400 upright against a 700
        // italic gives 300 + 500 = 800.
        int referenceSlant = slant.getValue() * 500;
        for (ITypeface typeface : mTypefaces) {
            FontStyle currentStyle = typeface.getFontStyle();
            int styleWeight = currentStyle.getWeight().getValue();
            int styleSlant = currentStyle.getSlant().getValue() * 500;
            int diff = Math.abs(referenceValue - styleWeight) + Math.abs(referenceSlant - styleSlant);
            // we found a better match
            if (diff < smallestDiff) {
                smallestDiff = diff;
                best = typeface;
            }
        }

        return best;
    }
}
