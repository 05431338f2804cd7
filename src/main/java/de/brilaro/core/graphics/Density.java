package de.brilaro.core.graphics;

/**
 * A resolution, e.g. of a print, in one of several units.
 */
public class Density {
    public enum UnitDensity {
        DotsPerInch(1),
        DotsPerCentimeter(2.54),
        DotsPerMillimeter(25.4);

        /**
         * Size of an inch in this unit's length.
         */
        private final double mPerInch;

        UnitDensity(double perInch) {
            mPerInch = perInch;
        }
    }

    private final double mValue;
    private final UnitDensity mUnit;

    public Density(double value, UnitDensity unit) {
        mValue = value;
        mUnit = unit;
    }

    public double getAs(UnitDensity unit) {
        return mValue * mUnit.mPerInch / unit.mPerInch;
    }

    @Override
    public String toString() {
        return mValue + " " + mUnit;
    }
}
