package std.concurrent;

import java.util.ArrayList;
import java.util.List;

import std.Err;
import std.Result;

/**
 * A Task whose work publishes progress values of type P to the consumers added by withProgress.
 */
public class TaskWithProgress<T, P> extends Task<T> {
	/**
	 * The work of a TaskWithProgress.
	 */
	public interface Callable<T, P> {
		Result<? extends T, ? extends Err<?>> call(TaskContext<P> context);
	}

	/**
	 * Receives the progress values; the task tells whether it was interrupted.
	 */
	public interface ProgressConsumer<P> {
		void onProgress(Interruptible task, P progress);
	}

	private final List<Consumer<P>> mConsumers = new ArrayList<>();

	private static final class Consumer<P> {
		final Executor executor;
		final ProgressConsumer<P> consumer;

		Consumer(Executor executor, ProgressConsumer<P> consumer) {
			this.executor = executor;
			this.consumer = consumer;
		}
	}

	protected TaskWithProgress() {
	}

	/**
	 * Runs the work on the executor, see Task.create.
	 *
	 * @param progressType the type of the progress values
	 */
	public static <T, P> TaskWithProgress<T, P> create(final Executor executor, final Class<P> progressType, final Callable<T, P> callable) {
		final TaskWithProgress<T, P> task = new TaskWithProgress<>();
		final TaskContext<P> context = new TaskContext<P>() {
			@Override
			public void publishProgress(P value) {
				task.publish(value);
			}

			@Override
			public boolean isInterrupted() {
				return task.isDone() || Thread.currentThread().isInterrupted();
			}
		};
		executor.submit(() -> task.run(() -> callable.call(context)));
		return task;
	}

	/**
	 * Each progress value published from now on is handed to the consumer on the executor.
	 */
	public TaskWithProgress<T, P> withProgress(final Executor executor, final ProgressConsumer<P> consumer) {
		synchronized (mConsumers) {
			mConsumers.add(new Consumer<>(executor, consumer));
		}
		return this;
	}

	private void publish(final P value) {
		final List<Consumer<P>> consumers;
		synchronized (mConsumers) {
			consumers = new ArrayList<>(mConsumers);
		}
		final Interruptible self = this::isDone;
		for (Consumer<P> c : consumers) {
			c.executor.submit(() -> c.consumer.onProgress(self, value));
		}
	}
}
