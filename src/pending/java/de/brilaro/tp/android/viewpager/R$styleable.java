/*
 * Attribute ids that make up the CirclePageIndicator styleable, in array index order.
 */
package de.brilaro.tp.android.viewpager;

public final class R$styleable {
    public static final int[] CirclePageIndicator = {16842948, 16842964, 2130968741, 2130968981, 2130969394, 2130969442, 2130969518, 2130969545, 2130969546};
}
