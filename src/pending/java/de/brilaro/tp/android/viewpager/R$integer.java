/*
 * Resource id for the circle indicator's default orientation integer value.
 */
package de.brilaro.tp.android.viewpager;

public final class R$integer {
    public static final int default_circle_indicator_orientation = 2131492871;
}
