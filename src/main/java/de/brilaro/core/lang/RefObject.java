/*
 * Mutable holder for one reference, null by default, so a lambda or callee can hand a value back;
 * toString prints null when it is empty.
 */
package de.brilaro.core.lang;

/**
 * A mutable reference holder.
 */
public class RefObject<T> {
    private T mValue;

    public RefObject() {
    }

    public RefObject(T value) {
        mValue = value;
    }

    public T get() {
        return mValue;
    }

    public void set(T value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return String.valueOf(mValue);
    }
}
