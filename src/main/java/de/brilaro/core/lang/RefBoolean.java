package de.brilaro.core.lang;

/**
 * A mutable boolean holder, e.g. to pass a result out of a lambda.
 */
public class RefBoolean {
    private boolean mValue;

    public RefBoolean() {
    }

    public RefBoolean(boolean value) {
        mValue = value;
    }

    public boolean get() {
        return mValue;
    }

    public void set(boolean value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return String.valueOf(mValue);
    }
}
