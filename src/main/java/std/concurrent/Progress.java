package std.concurrent;

/**
 * Receives the progress of some work, which asks it whether to go on.
 */
public interface Progress<T> extends Interruptible {
	void publishProgress(T value);

	/**
	 * Hands each value to onProgressPublished; interrupted when the working thread is.
	 */
	abstract class AbsProgress<T> implements Progress<T> {
		@Override
		public void publishProgress(T value) {
			onProgressPublished(value);
		}

		@Override
		public boolean isInterrupted() {
			return Thread.currentThread().isInterrupted();
		}

		protected abstract void onProgressPublished(T value);
	}
}
