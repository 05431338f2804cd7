// Stands in for Play Core's Task (com.google.android.play:core, not served here): a task that is
// complete from the start, with a result or an exception.
package com.google.android.play.core.tasks;

public class Task<ResultT>
{
	private final ResultT mResult;
	private final Exception mException;

	Task(ResultT result, Exception exception)
	{
		mResult = result;
		mException = exception;
	}

	public static <ResultT> Task<ResultT> forResult(ResultT result)
	{
		return new Task<>(result, null);
	}

	public static <ResultT> Task<ResultT> forException(Exception exception)
	{
		return new Task<>(null, exception);
	}

	public boolean isComplete()
	{
		return true;
	}

	public boolean isSuccessful()
	{
		return mException == null;
	}

	/**
	 * @throws RuntimeException wrapping the failure of an unsuccessful task
	 */
	public ResultT getResult()
	{
		if (mException != null)
		{
			throw new RuntimeException(mException);
		}
		return mResult;
	}

	public Exception getException()
	{
		return mException;
	}

	public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener)
	{
		listener.onComplete(this);
		return this;
	}
}
