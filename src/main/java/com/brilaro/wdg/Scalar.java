package com.brilaro.wdg;

/**
 * A value with a unit of length, density or time; getAs converts it into another unit of the same
 * kind.
 */
public class Scalar<U extends Scalar.Unit> extends Number {
    private final double mValue;
    private final U mUnit;

    public Scalar(double value, U unit) {
        mValue = value;
        mUnit = unit;
    }

    public double getValue() {
        return mValue;
    }

    public U getUnit() {
        return mUnit;
    }

    /**
     * Throws IllegalArgumentException between units that have no fixed ratio (pixels and lengths).
     */
    public Scalar<U> getAs(U unit) {
        if (unit == mUnit) {
            return this;
        }
        if (mUnit.factor() == 0 || unit.factor() == 0) {
            throw new IllegalArgumentException("cannot convert " + mUnit + " to " + unit);
        }
        return new Scalar<>(mValue * mUnit.factor() / unit.factor(), unit);
    }

    @Override
    public int intValue() {
        return (int) mValue;
    }

    @Override
    public long longValue() {
        return (long) mValue;
    }

    @Override
    public float floatValue() {
        return (float) mValue;
    }

    @Override
    public double doubleValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return mValue + " " + mUnit;
    }

    public interface Unit {
        /**
         * The size of the unit in its kind's base unit, 0 where there is no fixed one.
         */
        double factor();
    }

    // base: millimetre
    public enum UnitLength implements Unit {
        Pixel(0),
        DIP(0),
        TenthsOfAMillimeter(0.1),
        Millimeter(1),
        Centimeter(10),
        Inch(25.4),
        Point(25.4 / 72);

        private final double mFactor;

        UnitLength(double factor) {
            mFactor = factor;
        }

        @Override
        public double factor() {
            return mFactor;
        }

        public static Scalar<UnitLength> length(double value, UnitLength unit) {
            return new Scalar<>(value, unit);
        }
    }

    // base: dots per millimetre
    public enum UnitDensity implements Unit {
        DotsPerMillimeter(1),
        DotsPerInch(1 / 25.4);

        private final double mFactor;

        UnitDensity(double factor) {
            mFactor = factor;
        }

        @Override
        public double factor() {
            return mFactor;
        }

        public static Scalar<UnitDensity> density(double value, UnitDensity unit) {
            return new Scalar<>(value, unit);
        }
    }

    // base: second
    public enum UnitTime implements Unit {
        MILLISECONDS(0.001),
        SECONDS(1),
        MINUTES(60),
        HOURS(3600);

        private final double mFactor;

        UnitTime(double factor) {
            mFactor = factor;
        }

        @Override
        public double factor() {
            return mFactor;
        }
    }
}
