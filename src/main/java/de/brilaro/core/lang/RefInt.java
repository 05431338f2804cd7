package de.brilaro.core.lang;

/**
 * A mutable int holder.
 */
public class RefInt {
    private int mValue;

    public RefInt() {
    }

    public RefInt(int value) {
        mValue = value;
    }

    public int get() {
        return mValue;
    }

    public void set(int value) {
        mValue = value;
    }

    /**
     * Returns the current value and increments it afterwards.
     */
    public int incrementAfter() {
        return mValue++;
    }

    @Override
    public String toString() {
        return String.valueOf(mValue);
    }
}
