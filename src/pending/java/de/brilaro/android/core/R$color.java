/*
 * Holds two color resource identifiers as int constants.
 */
package de.brilaro.android.core;

/**
 * R color
 */
public final class R$color {
    public static final int actionbar_text_color = 0x7f06001d;
    public static final int white = 0x7f060301;
}
