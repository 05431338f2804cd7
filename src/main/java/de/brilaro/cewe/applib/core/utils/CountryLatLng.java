/*
 * Maps upper-case country codes to fixed latitude/longitude pairs, filled once in the static
 * block. It then looks up the country of the context's first configured locale. A country that is
 * not in the table falls back to the German entry, so the result is never null while "DE" stays in
 * the table.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The rough centre of a country, to show a map of the user's country before the location is known.
 */
public class CountryLatLng {
    /**
     * Only read after the static block has filled it, so every caller shares the plain HashMap.
     */
    private static final Map<String, LatLng> CENTRES = new HashMap<>();

    static {
        CENTRES.put("DE", new LatLng(51.1657, 10.4515));
        CENTRES.put("AT", new LatLng(47.5162, 14.5501));
        CENTRES.put("CH", new LatLng(46.8182, 8.2275));
        CENTRES.put("NL", new LatLng(52.1326, 5.2913));
        CENTRES.put("BE", new LatLng(50.5039, 4.4699));
        CENTRES.put("LU", new LatLng(49.8153, 6.1296));
        CENTRES.put("FR", new LatLng(46.2276, 2.2137));
        CENTRES.put("IT", new LatLng(41.8719, 12.5674));
        CENTRES.put("ES", new LatLng(40.4637, -3.7492));
        CENTRES.put("PT", new LatLng(39.3999, -8.2245));
        CENTRES.put("GB", new LatLng(55.3781, -3.4360));
        CENTRES.put("IE", new LatLng(53.4129, -8.2439));
        CENTRES.put("DK", new LatLng(56.2639, 9.5018));
        CENTRES.put("NO", new LatLng(60.4720, 8.4689));
        CENTRES.put("SE", new LatLng(60.1282, 18.6435));
        CENTRES.put("FI", new LatLng(61.9241, 25.7482));
        CENTRES.put("PL", new LatLng(51.9194, 19.1451));
        CENTRES.put("CZ", new LatLng(49.8175, 15.4730));
        CENTRES.put("SK", new LatLng(48.6690, 19.6990));
        CENTRES.put("HU", new LatLng(47.1625, 19.5033));
        CENTRES.put("SI", new LatLng(46.1512, 14.9955));
        CENTRES.put("HR", new LatLng(45.1000, 15.2000));
        CENTRES.put("RO", new LatLng(45.9432, 24.9668));
    }

    /**
     * The centre of the country of the configured locale; Germany for a country not listed.
     */
    public static LatLng getLatLngForCurrentLocale(Context context) {
        // Only the first locale of the configuration's list counts; further preferred languages
        // are ignored.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        // Upper-cased with the root locale so the key matches the table whatever the device
        // language. A locale with a language but no country, e.g. "en", gives "", finds no entry
        // and takes the fallback.
        LatLng centre = CENTRES.get(locale.getCountry().toUpperCase(Locale.ROOT));
        return centre != null ? centre : CENTRES.get("DE");
    }
}
