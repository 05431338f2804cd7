package de.brilaro.core.i18n;

/**
 * An amount of money in the smallest unit of its currency (e.g. cents); as a Number it is that
 * count of smallest units.
 */
public final class Money extends Number implements Comparable<Money> {
    /**
     * The smallest unit of a currency, e.g. the cent: one main unit is {@link #getDivisor()} of it.
     */
    public static final class Subunit {
        private final int mDivisor;

        Subunit(int divisor) {
            mDivisor = divisor;
        }

        public int getDivisor() {
            return mDivisor;
        }
    }

    public final CurrencyCode currency;
    public final long value;

    private Money(CurrencyCode currency, long value) {
        this.currency = currency;
        this.value = value;
    }

    public static Money moneyOf(CurrencyCode currency, long value) {
        return new Money(currency, value);
    }

    public CurrencyCode getCurrency() {
        return currency;
    }

    public long getValue() {
        return value;
    }

    @Override
    public long longValue() {
        return value;
    }

    @Override
    public int intValue() {
        return (int) value;
    }

    @Override
    public float floatValue() {
        return value;
    }

    @Override
    public double doubleValue() {
        return value;
    }

    /**
     * The currency's smallest unit, from its ISO fraction digits (2 unless the currency says
     * otherwise).
     */
    public Subunit getSubunit() {
        int digits = 2;
        if (currency != null && currency != CurrencyCode.UNKOWN) {
            try {
                digits = Math.max(0, java.util.Currency.getInstance(currency.getISOCode()).getDefaultFractionDigits());
            } catch (IllegalArgumentException e) {
                // not an ISO currency: cents
            }
        }
        int divisor = 1;
        for (int i = 0; i < digits; i++) {
            divisor *= 10;
        }
        return new Subunit(divisor);
    }

    public Money add(Money other) {
        return new Money(currency, value + sameCurrency(other).value);
    }

    public Money subtract(Money other) {
        return new Money(currency, value - sameCurrency(other).value);
    }

    public Money mul(int factor) {
        return new Money(currency, value * factor);
    }

    private Money sameCurrency(Money other) {
        if (other.currency != currency) {
            throw new IllegalArgumentException("currency mismatch: " + currency + " and " + other.currency);
        }
        return other;
    }

    @Override
    public int compareTo(Money o) {
        return Long.compare(value, sameCurrency(o).value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Money && ((Money) o).currency == currency && ((Money) o).value == value;
    }

    @Override
    public int hashCode() {
        return (int) (value ^ (value >>> 32)) * 31 + (currency == null ? 0 : currency.hashCode());
    }

    @Override
    public String toString() {
        return value + " " + currency;
    }
}
