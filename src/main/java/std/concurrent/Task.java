package std.concurrent;

import java.util.ArrayList;
import java.util.List;

import std.Callable;
import std.Err;
import std.Function;
import std.Result;

/**
 * Asynchronous work which ends with a Result: the value, or an AsyncErr (Failed with its cause,
 * Interrupted). The work may end with any Err; one which is no AsyncErr becomes the cause of a
 * Failed AsyncErr. The first result wins; later ones are dropped.
 */
public class Task<T> {
	private final Object mLock = new Object();
	private final List<Runnable> mListeners = new ArrayList<>();
	private Result<T, AsyncErr> mResult;
	private Thread mRunner;
	/**
	 * the task this one waits for, interrupted along with it
	 */
	private Task<?> mSource;

	protected Task() {
	}

	/**
	 * Runs the callable on the executor; its result becomes the task's result. An exception
	 * thrown by the callable fails the task.
	 */
	public static <T> Task<T> create(final Executor executor, final Callable<? extends Result<? extends T, ? extends Err<?>>> callable) {
		final Task<T> task = new Task<>();
		executor.submit(() -> task.run(callable::call));
		return task;
	}

	/**
	 * @return a task which is already done with the given result
	 */
	public static <T> Task<T> create(final Result<? extends T, ? extends Err<?>> result) {
		final Task<T> task = new Task<>();
		task.complete(result);
		return task;
	}

	/**
	 * Waits for all tasks, then applies the function on the executor to their results (in the
	 * order of the tasks); its result becomes the result of the returned task.
	 */
	@SuppressWarnings("rawtypes")
	public static <R> Task<R> withAll(final Executor executor, final Function<? extends Result<? extends R, ? extends Err<?>>, List<Result>> function, final Task<?>... tasks) {
		final Task<R> all = new Task<>();
		final List<Result> results = new ArrayList<>();
		final Runnable onAllDone = () -> executor.submit(() -> all.run(() -> {
			for (Task<?> t : tasks) results.add(t.peek());
			return function.apply(results);
		}));
		if (tasks.length == 0) {
			onAllDone.run();
			return all;
		}
		final int[] pending = {tasks.length};
		for (Task<?> t : tasks) {
			t.onDone(() -> {
				final boolean last;
				synchronized (pending) {
					last = --pending[0] == 0;
				}
				if (last) onAllDone.run();
			});
		}
		return all;
	}

	/**
	 * Blocks until the task is done. An interruption of the waiting thread gives an Interrupted
	 * error (the thread stays interrupted); the task itself goes on.
	 */
	public Result<T, AsyncErr> await() {
		synchronized (mLock) {
			while (mResult == null) {
				try {
					mLock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, e));
				}
			}
			return mResult;
		}
	}

	/**
	 * When this task is done, applies the function on the executor to its result; the returned
	 * task ends with the function's result. Interrupting the returned task interrupts this one.
	 */
	public <R> Task<R> whenDone(final Executor executor, final Function<? extends Result<? extends R, ? extends Err<?>>, ? super Result<T, AsyncErr>> function) {
		final Task<R> next = new Task<>();
		next.mSource = this;
		onDone(() -> executor.submit(() -> next.run(() -> function.apply(peek()))));
		return next;
	}

	/**
	 * Ends the task with an Interrupted error, interrupts the thread running it, and the task it
	 * waits for. A task already done stays as it is.
	 */
	public void interrupt() {
		final Task<?> source;
		final List<Runnable> listeners;
		synchronized (mLock) {
			// the result is taken before the runner wakes, so the runner's own result comes too late
			listeners = take(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted)));
			if (listeners == null) return;
			// under the lock, so the runner is still inside run()
			if (mRunner != null) mRunner.interrupt();
			source = mSource;
		}
		for (Runnable l : listeners) l.run();
		if (source != null) source.interrupt();
	}

	public boolean isDone() {
		synchronized (mLock) {
			return mResult != null;
		}
	}

	/**
	 * Sets the result unless the task is done already.
	 *
	 * @return true if this result was taken
	 */
	protected boolean complete(final Result<? extends T, ? extends Err<?>> result) {
		final List<Runnable> listeners;
		synchronized (mLock) {
			listeners = take(result);
		}
		if (listeners == null) return false;
		for (Runnable l : listeners) l.run();
		return true;
	}

	/**
	 * Sets the result under the lock, unless the task is done already.
	 *
	 * @return the listeners to tell, or null if the task was done
	 */
	private List<Runnable> take(final Result<? extends T, ? extends Err<?>> result) {
		if (mResult != null) return null;
		mResult = asTaskResult(result);
		mLock.notifyAll();
		final List<Runnable> listeners = new ArrayList<>(mListeners);
		mListeners.clear();
		return listeners;
	}

	/**
	 * Runs the listener once the task is done, at once if it is done already.
	 */
	void onDone(final Runnable listener) {
		synchronized (mLock) {
			if (mResult == null) {
				mListeners.add(listener);
				return;
			}
		}
		listener.run();
	}

	@SuppressWarnings("unchecked")
	private static <T> Result<T, AsyncErr> asTaskResult(final Result<? extends T, ? extends Err<?>> result) {
		if (result == null)
			return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, "task gave no result"));
		final Object err = result.isOk() ? null : result.getErr();
		if (err == null || err instanceof AsyncErr)
			return (Result<T, AsyncErr>) result;
		// raw callers may hand on errors of any type
		if (err instanceof Throwable)
			return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, (Throwable) err));
		if (err instanceof Err)
			return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, (Err<?>) err));
		return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, err.toString()));
	}

	/**
	 * Logs the error, if the task ends with one.
	 */
	public Task<T> logErr() {
		onDone(() -> peek().logErr());
		return this;
	}

	/**
	 * Asserts that the task ends ok: an error panics on the main thread.
	 */
	public Task<T> assertOk() {
		onDone(() -> {
			final Result<T, AsyncErr> r = peek();
			if (r.hasErr()) Exec.inMain().submit(r::assertOk);
		});
		return this;
	}

	Result<T, AsyncErr> peek() {
		synchronized (mLock) {
			return mResult;
		}
	}

	/**
	 * Runs the work on the current thread, unless the task was interrupted before.
	 */
	void run(final Callable<? extends Result<? extends T, ? extends Err<?>>> work) {
		synchronized (mLock) {
			if (mResult != null) return;
			mRunner = Thread.currentThread();
		}
		Result<? extends T, ? extends Err<?>> result;
		try {
			result = work.call();
		} catch (Throwable t) {
			result = Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, t));
		} finally {
			synchronized (mLock) {
				mRunner = null;
			}
		}
		complete(result);
		// an interrupt() of this task was meant for the work only, not for the pool thread
		Thread.interrupted();
	}

	@Override
	public String toString() {
		final Result<T, AsyncErr> r = peek();
		return "Task(" + (r == null ? "running" : r.toString()) + ")";
	}

	/**
	 * A task whose result is set from outside, e.g. by a callback.
	 */
	public static class SettableTask<T> extends Task<T> {
		public static <T> SettableTask<T> create() {
			return new SettableTask<>();
		}

		/**
		 * Sets the result; a task already done stays as it is.
		 */
		public void set(final Result<? extends T, ? extends Err<?>> result) {
			complete(result);
		}
	}
}
