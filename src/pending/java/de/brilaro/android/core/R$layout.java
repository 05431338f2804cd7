/*
 * Holds two layout resource identifiers as int constants, named as they stand.
 */
package de.brilaro.android.core;

/**
 * R layout
 */
public final class R$layout {
    public static final int alc_fullscreen_dialog_toolbar = 0x7f0e0024;
    public static final int toolbar                              = 0x7f0e0168;
}
