package de.brilaro.core.i18n;

import java.util.Locale;

public final class UtilI8N {
    private UtilI8N() {
    }

    /**
     * The locale of a string like "de", "de_DE", "de-DE" or "de_DE_variant".
     */
    public static Locale getLocaleFromString(String s) {
        String[] parts = s.trim().split("[_-]", 3);
        if (parts.length == 1) {
            return new Locale(parts[0]);
        }
        if (parts.length == 2) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(parts[0], parts[1], parts[2]);
    }
}
