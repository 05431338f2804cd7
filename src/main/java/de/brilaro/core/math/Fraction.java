/*
 * Immutable rational number kept in lowest terms with a positive denominator, so equal values have
 * equal parts, and equals and hashCode can compare the parts directly.
 */
package de.brilaro.core.math;

/**
 * A fraction numerator / denominator, reduced.
 */
public class Fraction extends Number implements Comparable<Fraction> {
    private final long mNumerator;
    private final long mDenominator;

    public Fraction(long numerator, long denominator) {
        if (denominator == 0) {
            throw new ArithmeticException("denominator is zero");
        }
        // Example (4, -6): g = 2 and sign = -1, giving -4/2 = -2 over 6/2 = 3, so -2/3; a zero
        // numerator gives g = |denominator| and so 0/1.
        long g = gcd(Math.abs(numerator), Math.abs(denominator));
        if (g == 0) {
            g = 1;
        }
        long sign = denominator < 0 ? -1 : 1;
        mNumerator = sign * numerator / g;
        mDenominator = sign * denominator / g;
    }

    private static long gcd(long a, long b) {
        // Euclid's algorithm: gcd(4, 6) -> gcd(6, 4) -> gcd(4, 2) -> gcd(2, 0) = 2.
        return b == 0 ? a : gcd(b, a % b);
    }

    public long getNumerator() {
        return mNumerator;
    }

    public long getDenominator() {
        return mDenominator;
    }

    @Override
    public int intValue() {
        // Integer division truncates toward zero: -7/2 gives -3.
        return (int) (mNumerator / mDenominator);
    }

    @Override
    public long longValue() {
        return mNumerator / mDenominator;
    }

    @Override
    public float floatValue() {
        return (float) doubleValue();
    }

    @Override
    public double doubleValue() {
        return mNumerator / (double) mDenominator;
    }

    @Override
    public int compareTo(Fraction o) {
        // Orders by double value, not by exact cross-multiplication.
        return Double.compare(doubleValue(), o.doubleValue());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Fraction && ((Fraction) o).mNumerator == mNumerator && ((Fraction) o).mDenominator == mDenominator;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mNumerator) * 31 + Long.hashCode(mDenominator);
    }

    @Override
    public String toString() {
        return mNumerator + "/" + mDenominator;
    }
}
