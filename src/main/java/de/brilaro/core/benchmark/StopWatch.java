package de.brilaro.core.benchmark;

/**
 * Measures elapsed time between start and stop (or now, while running).
 */
public class StopWatch {
    private long mStart;
    private long mStop = -1;

    public void start() {
        mStart = System.nanoTime();
        mStop = -1;
    }

    public void stop() {
        mStop = System.nanoTime();
    }

    public long getAsMilliseconds() {
        long end = mStop < 0 ? System.nanoTime() : mStop;
        return (end - mStart) / 1_000_000L;
    }
}
