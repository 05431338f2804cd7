/*
 * Holds two view identifiers as int constants.
 */
package de.brilaro.android.core;

/**
 * R id
 */
public final class R$id {
    public static final int fullscreen_dialog_ok_button = 0x7f0b01d9;
    public static final int toolbar = 0x7f0b046a;
}
