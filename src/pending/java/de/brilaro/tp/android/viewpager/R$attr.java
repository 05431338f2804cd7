/*
 * Integer resource id for the circle page indicator style attribute.
 */
package de.brilaro.tp.android.viewpager;

public final class R$attr {
    public static final int vpiCirclePageIndicatorStyle = 2130969717;
}
