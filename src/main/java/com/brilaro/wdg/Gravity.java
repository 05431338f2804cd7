package com.brilaro.wdg;

import java.util.EnumSet;
import java.util.Set;

@SuppressWarnings("ImmutableEnumChecker")
public enum Gravity {

    /**
     * Not a direction: no gravity has been chosen.
     */
    NONE, // Constant indicating that no gravity has been set
    /**
     * Aligns to the left.
     */
    LEFT,
    /**
     * Aligns to the top.
     */
    TOP,
    /**
     * Aligns to the right.
     */
    RIGHT,
    /**
     * Aligns to the bottom.
     */
    BOTTOM,
    /**
     * Flag to place the children to the CENTER on
     * the vertical axis.
     */
    CENTER_VERTICAL,
    /**
     * Flag to place the children to the CENTER on
     * the horizontal axis.
     */
    CENTER_HORIZONTAL;

    /**
     * Every call of CENTER() returns this same set, so callers must not modify it.
     */
    private static final EnumSet<Gravity> CENTER = EnumSet.of(CENTER_VERTICAL, CENTER_HORIZONTAL);


    public static Set<Gravity> CENTER() {
        return CENTER;
    }
}
