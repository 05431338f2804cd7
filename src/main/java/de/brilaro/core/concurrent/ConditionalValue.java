package de.brilaro.core.concurrent;

/**
 * A value that readers wait for until it is set.
 */
public class ConditionalValue<T> extends SimpleCondition {
    private T mValue;

    public void set(T value) {
        synchronized (this) {
            mValue = value;
            signal();
        }
    }

    public boolean isSet() {
        return isSignaled();
    }

    public synchronized T get() throws InterruptedException {
        await();
        return mValue;
    }

    public synchronized T getUninterruptibly() {
        awaitUninterruptibly();
        return mValue;
    }

    /**
     * The value without waiting; null while unset.
     */
    public synchronized T peek() {
        return isSignaled() ? mValue : null;
    }

    @Override
    public synchronized void reset() {
        super.reset();
        mValue = null;
    }
}
