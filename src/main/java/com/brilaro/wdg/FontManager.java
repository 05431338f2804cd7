package com.brilaro.wdg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The font families known to a graphics, by name (case-insensitive).
 */
public class FontManager {
    private final Map<String, FontFamily> mFamilies = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Adds the typeface to its family, replacing one of the same style.
     */
    public synchronized void addTypeface(ITypeface typeface) {
        FontFamily family = mFamilies.get(typeface.getFamilyName());
        if (family == null) {
            family = new FontFamily(typeface.getFamilyName());
            mFamilies.put(family.getName(), family);
        }
        family.addTypeface(typeface);
    }

    /**
     * Null for an unknown family.
     */
    public synchronized FontFamily getFontFamily(String name) {
        return mFamilies.get(name);
    }

    public synchronized List<FontFamily> getFontFamilies() {
        return new ArrayList<>(mFamilies.values());
    }
}
