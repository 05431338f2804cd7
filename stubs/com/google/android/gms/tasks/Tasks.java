// Stands in for Play services' Tasks (play-services-tasks, not served here): tasks that are
// complete from the start.
package com.google.android.gms.tasks;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public final class Tasks
{
	private Tasks()
	{
	}

	/**
	 * Waits for the task; its failure comes as ExecutionException.
	 */
	public static <TResult> TResult await(Task<TResult> task) throws ExecutionException, InterruptedException
	{
		// No main-thread check here; Play services' Tasks.await throws IllegalStateException on
		// the main thread, where this one blocks.
		if (!task.isComplete())
		{
			CountDownLatch done = new CountDownLatch(1);
			task.addOnCompleteListener(Runnable::run, t -> done.countDown());
			done.await();
		}
		if (task.getException() != null)
		{
			throw new ExecutionException(task.getException());
		}
		return task.getResult();
	}

	public static <TResult> Task<TResult> forResult(TResult result)
	{
		return new CompleteTask<>(result, null);
	}

	public static <TResult> Task<TResult> forException(Exception exception)
	{
		return new CompleteTask<>(null, exception);
	}

	private static final class CompleteTask<TResult> extends Task<TResult>
	{
		private final TResult mResult;
		private final Exception mException;

		CompleteTask(TResult result, Exception exception)
		{
			mResult = result;
			mException = exception;
		}

		@Override
		public boolean isComplete()
		{
			return true;
		}

		@Override
		public boolean isCanceled()
		{
			return false;
		}

		@Override
		public TResult getResult()
		{
			if (mException != null)
			{
				// A plain RuntimeException here, where Play services throws its
				// RuntimeExecutionException subclass.
				throw new RuntimeException(mException);
			}
			return mResult;
		}

		@Override
		public Exception getException()
		{
			return mException;
		}

		@Override
		public Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener)
		{
			executor.execute(() -> listener.onComplete(this));
			return this;
		}
	}
}
