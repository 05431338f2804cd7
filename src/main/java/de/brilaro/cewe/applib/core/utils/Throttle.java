package de.brilaro.cewe.applib.core.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Runs actions at most once per interval. An action that comes within the interval waits for its
 * end; only the latest waiting action runs then.
 */
public class Throttle {

    /**
     * Runs an action, e.g. on the main thread.
     */
    public interface Runner {
        void run(Runnable action);
    }

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private final long mIntervalMillis;
    private final Runner mRunner;
    private long mLastRun = -1;
    private Runnable mWaiting;

    public Throttle(long intervalMillis, Runner runner) {
        mIntervalMillis = intervalMillis;
        mRunner = runner;
    }

    public synchronized void run(Runnable action) {
        long now = SystemClock.uptimeMillis();
        if (mWaiting != null) {
            mWaiting = action;
            return;
        }
        if (mLastRun < 0 || now - mLastRun >= mIntervalMillis) {
            mLastRun = now;
            mRunner.run(action);
            return;
        }
        mWaiting = action;
        sHandler.postDelayed(this::runWaiting, mIntervalMillis - (now - mLastRun));
    }

    private synchronized void runWaiting() {
        Runnable action = mWaiting;
        mWaiting = null;
        if (action != null) {
            mLastRun = SystemClock.uptimeMillis();
            mRunner.run(action);
        }
    }
}
