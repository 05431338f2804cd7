package de.brilaro.core.concurrent;

import android.os.Handler;
import android.os.Looper;

import de.brilaro.core.log.Log;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

/**
 * Puts a future into an environment (progress dialog, error handling) while it runs.
 */
public interface FutureManager {

    <V> FutureEnvironmentBuilder<V> prepare(Future<V> future);

    /**
     * Decides whether a failure is handled by the caller (true) instead of the manager.
     */
    interface FailedFutureInterceptor {
        boolean intercept(ListenableFuture<?> future, Throwable error);
    }

    /**
     * The manager's side of a prepared future; its methods are called on the main thread.
     */
    interface FutureManagerCallback<V> {
        void onProgress(Object progress);

        void onSuccess(V result);

        void onFailure(Throwable error);

        void onAttached(FutureEnvironmentBuilder<V> builder);

        void onCancelled(V result);

        void onErrorIntercepted(Throwable error);
    }

    /**
     * Collects the settings for one future; {@link #attach()} hands the future to the manager.
     */
    abstract class FutureEnvironmentBuilder<V> {
        private final Future<V> mFuture;
        private final FutureManagerCallback<V> mCallback;
        private final Throwable mPreparedAt;
        private final Handler mMain = new Handler(Looper.getMainLooper());
        private Object mMessageObject;
        private boolean mCancelable;
        private long mProgressDelay = 500;
        private FailedFutureInterceptor mInterceptor;

        protected FutureEnvironmentBuilder(Future<V> future, FutureManagerCallback<V> callback) {
            mFuture = future;
            mCallback = callback;
            mPreparedAt = new Throwable("future prepared here");
        }

        /**
         * A string resource id (Integer) or a String for the progress message.
         */
        public FutureEnvironmentBuilder<V> setMessageObject(Object message) {
            mMessageObject = message;
            return this;
        }

        public Object getMessageObject() {
            return mMessageObject;
        }

        public FutureEnvironmentBuilder<V> setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public boolean isCancelable() {
            return mCancelable;
        }

        /**
         * Milliseconds before the progress shows, so short work shows none.
         */
        public FutureEnvironmentBuilder<V> setProgressDelay(long millis) {
            mProgressDelay = millis;
            return this;
        }

        public long getProgressDelay() {
            return mProgressDelay;
        }

        public FutureEnvironmentBuilder<V> setThrowableInterceptor(FailedFutureInterceptor interceptor) {
            mInterceptor = interceptor;
            return this;
        }

        public Future<V> getFuture() {
            return mFuture;
        }

        public boolean hasProgress() {
            return mFuture instanceof ListenableProgressFuture;
        }

        /**
         * A future can not be run again, so there is no retry.
         */
        public Runnable getFutureFailedTryAgainTask() {
            return null;
        }

        public Runnable getFutureFailedCancelTask() {
            return () -> mFuture.cancel(true);
        }

        /**
         * Logs where the future was prepared.
         */
        public void backtrace() {
            Log.d(getClass(), android.util.Log.getStackTraceString(mPreparedAt));
        }

        /**
         * Tells the manager the future and returns it as a listenable future.
         */
        @SuppressWarnings("unchecked")
        public ListenableFuture<V> attach() {
            final ListenableFuture<V> future;
            if (mFuture instanceof ListenableFuture) {
                future = (ListenableFuture<V>) mFuture;
            } else {
                future = GCD.submit("await future", mFuture::get);
            }
            onMain(() -> mCallback.onAttached(this));
            future.addCallback(new FutureCallback<V>() {
                @Override
                public void onSuccess(V result) {
                    onMain(() -> mCallback.onSuccess(result));
                }

                @Override
                public void onFailure(Throwable t) {
                    // the interceptors show dialogs, so they run on main as well
                    onMain(() -> {
                        if (t instanceof CancellationException) {
                            mCallback.onCancelled(null);
                        } else if (mInterceptor != null && mInterceptor.intercept(future, t)) {
                            mCallback.onErrorIntercepted(t);
                        } else {
                            mCallback.onFailure(t);
                        }
                    });
                }
            });
            return future;
        }

        private void onMain(Runnable r) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                r.run();
            } else {
                mMain.post(r);
            }
        }
    }
}
