package de.brilaro.core.i18n;

/**
 * An amount of money in the smallest unit of its currency (e.g. cents).
 */
public final class Money implements Comparable<Money> {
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

    public long longValue() {
        return value;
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
