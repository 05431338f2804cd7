package de.brilaro.android.core.app;

import android.app.Activity;

import de.brilaro.core.app.AbsModuleManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for ActivityModules. It dispatches calls to the handler in such a way that a
 * POST_SECURE call is <b>only executed if the Activity is in the RESUMED state</b>;
 * otherwise the call is handed to the {@link DeferredCallHandler}.
 */
@Deprecated
public class ActivityModuleManager extends AbsModuleManager<Object> {
    public enum MessageOption {
        IMMEDIATE,
        POST,
        POST_SECURE
    }

    /**
     * Wraps a delayed runnable so its option is applied when the delay ends, not when it is
     * scheduled. A POST_SECURE call therefore checks the Activity state at that later moment.
     */
    public static class DelayedRunnable implements Runnable {
        /**
         * Held weakly so a pending delayed post does not keep the manager, and with it the
         * Activity, reachable. If the manager is collected first, the runnable is silently
         * dropped.
         */
        private WeakReference<ActivityModuleManager> mParent;
        private Runnable mOther;
        private MessageOption mOption;

        public DelayedRunnable(ActivityModuleManager parent, Runnable other, MessageOption option) {
            mParent = new WeakReference<>(parent);
            mOther = other;
            mOption = option;
        }

        @Override
        public void run() {
            ActivityModuleManager parent = mParent.get();
            if (parent == null) {
                return;
            }
            synchronized (parent.mDelayedRunnables) {
                parent.mDelayedRunnables.remove(this);
            }
            parent.handle(mOther, mOption);
        }
    }

    private Activity mContext;
    private DeferredCallHandler mDeferredCallHandler;
    private ModuleState mActivityState;
    private final List<DelayedRunnable> mDelayedRunnables = new ArrayList<>();

    public Activity getContext() {
        return mContext;
    }


    @Override
    public boolean post(Runnable r) {
        // Always reports success, even when the runnable is handed to the deferred handler instead
        // of the queue.
        handle(r, MessageOption.POST_SECURE);
        return true;
    }

    @Override
    public void removeCallbacks(Runnable r) {
        // runnables posted with a delay are wrapped, so their wrappers are removed as well
        synchronized (mDelayedRunnables) {
            Iterator<DelayedRunnable> it = mDelayedRunnables.iterator();
            while (it.hasNext()) {
                DelayedRunnable d = it.next();
                if (d.mOther == r) {
                    mHandler.removeCallbacks(d);
                    it.remove();
                }
            }
        }
        mHandler.removeCallbacks(r);
    }

    /**
     * Handle the given Runnable with the given option. The runnable might already be executed if
     * the option is IMMEDIATE or being posted to the handle queue.
     */
    public void handle(final Runnable r, MessageOption option) {
        // A null runnable is ignored for every option.
        if (r == null) {
            return;
        }
        // A null option makes the switch throw NullPointerException.
        switch (option) {
            case IMMEDIATE:
                // IMMEDIATE might cause a runnable to be run from
                // a non UI thread -> not good!
                r.run();
                break;
            case POST:

                mHandler.post(r);
                break;
            case POST_SECURE:

                // defer it if we have another ModuleState than RESUMED now or
                // at the time the message is popped from the queue
                if (mActivityState != ModuleState.RESUMED) {
                    mDeferredCallHandler.add(r);
                }
                else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The state can change while the message waits in the queue, so
                            // RESUMED is checked again right before running.
                            if (mActivityState != ModuleState.RESUMED) {
                                mDeferredCallHandler.add(r);
                            }
                            else {
                                r.run();
                            }
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean postDelayed(Runnable r, long delayMillis) {
        postDelayed(r, MessageOption.POST_SECURE, delayMillis);

        return true;
    }

    public void postDelayed(Runnable r, MessageOption option, long delayMillis) {
        DelayedRunnable delayed = new DelayedRunnable(this, r, option);
        synchronized (mDelayedRunnables) {
            mDelayedRunnables.add(delayed);
        }
        mHandler.postDelayed(delayed, delayMillis);
    }

    /**
     * Only for subtypes.
     */
    protected ActivityModuleManager() {
        super(null);
    }
}
