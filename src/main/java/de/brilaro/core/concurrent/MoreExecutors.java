/*
 * Turns a plain ExecutorService into a ListeningExecutorService. Through AbstractExecutorService,
 * each inherited submit builds its task with newTaskFor, which here creates a
 * ListenableFutureTask, and then hands it to execute, which passes it to the wrapped service. That
 * is why the submit overrides can cast what super.submit returns. Shutdown and termination calls
 * go straight to the wrapped service, so shutting down the decorator shuts down the delegate.
 */
package de.brilaro.core.concurrent;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;

public final class MoreExecutors {
    private MoreExecutors() {
    }

    /**
     * Wraps an executor service so that its futures are {@link ListenableFuture}s; the work runs
     * on the wrapped service.
     */
    public static ListeningExecutorService listeningDecorator(final ExecutorService delegate) {
        // An executor that already listens is returned as is, not wrapped a second time.
        if (delegate instanceof ListeningExecutorService) {
            return (ListeningExecutorService) delegate;
        }
        return new Decorator(delegate);
    }

    static class Decorator extends AbstractExecutorService implements ListeningExecutorService {
        private final ExecutorService mDelegate;

        Decorator(ExecutorService delegate) {
            mDelegate = delegate;
        }

        @Override
        protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
            // A ProgressCallable passed here is still attached by the task's constructor, but its
            // progress type is seen as Object.
            return new ListenableFutureTask<Object, T>(callable);
        }

        @Override
        protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
            return new ListenableFutureTask<Object, T>(runnable, value);
        }

        @Override
        public <T> ListenableFuture<T> submit(Callable<T> task) {
            // The cast holds because super.submit returns the task that newTaskFor built.
            return (ListenableFuture<T>) super.submit(task);
        }

        @Override
        public ListenableFuture<?> submit(Runnable task) {
            return (ListenableFuture<?>) super.submit(task);
        }

        @Override
        public <T> ListenableFuture<T> submit(Runnable task, T result) {
            return (ListenableFuture<T>) super.submit(task, result);
        }

        @Override
        public <P, T> ListenableProgressFuture<P, T> submit(ProgressCallable<P, T> task) {
            // Built directly rather than through newTaskFor to keep the progress type P; the
            // constructor attaches the callable to the task.
            ListenableFutureTask<P, T> f = new ListenableFutureTask<>(task);
            execute(f);
            return f;
        }

        @Override
        public void execute(Runnable command) {
            // Every submitted task reaches the wrapped service through this call.
            mDelegate.execute(command);
        }

        @Override
        public void shutdown() {
            mDelegate.shutdown();
        }

        @Override
        public List<Runnable> shutdownNow() {
            return mDelegate.shutdownNow();
        }

        @Override
        public boolean isShutdown() {
            return mDelegate.isShutdown();
        }

        @Override
        public boolean isTerminated() {
            return mDelegate.isTerminated();
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            return mDelegate.awaitTermination(timeout, unit);
        }
    }
}
