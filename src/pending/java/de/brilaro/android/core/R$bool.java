/*
 * Holds a single bool resource identifier as an int constant.
 */
package de.brilaro.android.core;

/**
 * R bool
 */
public final class R$bool {

    public static final int statusbar_invisible            = 0x7f050034;
}
