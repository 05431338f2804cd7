/*
 * Integer resource ids for the circle page indicator's default fill, page and stroke colors.
 */
package de.brilaro.tp.android.viewpager;

public final class R$color {
    public static final int default_circle_indicator_fill_color = 2131099744;
    public static final int default_circle_indicator_page_color = 2131099745;
    public static final int default_circle_indicator_stroke_color = 2131099746;
}
