/*
 * Static helpers that pack and unpack 32-bit ARGB ints: alpha in the top byte, then red, green and
 * blue.
 */
package com.brilaro.wdg;

/**
 * Colours as ARGB ints, the same layout as android.graphics.Color.
 */
public final class Color {
    private Color() {
    }

    public static int alpha(int color) {
        // The unsigned shift is needed because opaque colours are negative ints; e.g. 0xFF000000
        // gives 255, not -1.
        return color >>> 24;
    }

    public static int red(int color) {
        return (color >> 16) & 0xFF;
    }

    public static int green(int color) {
        return (color >> 8) & 0xFF;
    }

    public static int blue(int color) {
        return color & 0xFF;
    }

    public static int rgb(int red, int green, int blue) {
        return argb(255, red, green, blue);
    }

    public static int argb(int alpha, int red, int green, int blue) {
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }
}
