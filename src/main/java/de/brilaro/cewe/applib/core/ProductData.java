/*
 * Holds the display names of two products in static fields that fill lazily from string resources
 * on first read. Setters override a cached name, and setting null makes the next read reload the
 * resource. getDefaultPhotoprintProductName always reads the resource and bypasses any override.
 * The cache is shared across the process.
 */
package de.brilaro.cewe.applib.core;

import android.content.Context;

public class ProductData {

    private static String sPhotoprintProductName;
    private static String sCreativePrintProductName;

    private static int _FOTO_STRING_RESOURCE = R.string.fotos;

    public static String getPhotoprintProductName(Context ctx) {
        // The context is needed only on the first read; later reads return the cached value.
        if (sPhotoprintProductName == null)
            sPhotoprintProductName = ctx.getResources().getString(_FOTO_STRING_RESOURCE);
        return sPhotoprintProductName;
    }

    public static String getDefaultPhotoprintProductName(Context ctx) {
        // Ignores sPhotoprintProductName, so a name set through the setter does not affect this
        // result.
        return ctx.getResources().getString(_FOTO_STRING_RESOURCE);
    }

    public static void setPhotoprintProductName(String pPhotoprintProductName) {
        sPhotoprintProductName = pPhotoprintProductName;
    }


    public static String getCreativePrintProductName(Context ctx) {
        if (sCreativePrintProductName == null)
            sCreativePrintProductName = ctx.getResources().getString(R.string.pl_product_creative_photos);
        return sCreativePrintProductName;
    }

    public static void setCreativePrintProductName(String pCreativePrintProductName) {
        sCreativePrintProductName = pCreativePrintProductName;
    }
}
