/*
 * A mutable int holder, usable as a Number, so a callee can update a counter the caller still
 * reads; each Number conversion widens the stored int.
 */
package std;

@SuppressWarnings("unused")
public final class RefInt extends Number {

    private int mValue;

    public RefInt() {
    }

    public RefInt(int value) {
        mValue = value;
    }

    public int get() {
        return mValue;
    }

    @Override
    public int intValue() {
        return mValue;
    }

    @Override
    public long longValue() {
        return mValue;
    }

    @Override
    public float floatValue() {
        return mValue;
    }

    @Override
    public double doubleValue() {
        return mValue;
    }

    /**
     * Returns the value before changing it, like i++, while inc returns it after, like ++i;
     * Integer.MAX_VALUE wraps to MIN_VALUE.
     */
    public int incrementAfter() {
        return mValue++;
    }

    public int inc() {
        return ++mValue;
    }

    public int decrementAfter() {
        return mValue--;
    }

    @Override
    public String toString() {
        return Integer.toString(mValue);
    }
}
