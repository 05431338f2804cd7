package com.brilaro.wdg;

public interface IRegion {

    /**
     * How a clip combines with the current one, as android.graphics.Region.Op.
     */
    enum Op {
        DIFFERENCE,
        INTERSECT,
        UNION,
        XOR,
        REVERSE_DIFFERENCE,
        REPLACE
    }
}
