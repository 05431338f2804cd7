package de.brilaro.core.concurrent;

/**
 * A trigger condition that carries a value: {@link #set(Object)} signals it, and the jobs get the
 * value.
 */
public class TriggerValue<T> extends TriggerCondition {
    public interface Runner extends TriggerCondition.Runner {
    }

    public interface Job<T> {
        void run(T value);
    }

    private T mValue;

    public TriggerValue() {
        super();
    }

    public TriggerValue(Runner runner) {
        super(runner);
    }

    public void set(T value) {
        synchronized (this) {
            mValue = value;
        }
        signal();
    }

    public boolean isSet() {
        return isSignaled();
    }

    public T get() throws InterruptedException {
        synchronized (this) {
            await();
            return mValue;
        }
    }

    public T getUninterruptibly() {
        synchronized (this) {
            awaitUninterruptibly();
            return mValue;
        }
    }

    @Override
    public synchronized void reset() {
        super.reset();
        mValue = null;
    }

    public void then(Job<T> job) {
        then(() -> {
            T value;
            synchronized (TriggerValue.this) {
                value = mValue;
            }
            job.run(value);
        });
    }
}
