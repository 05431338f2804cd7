// Stands in for Play services' Task (com.google.android.gms:play-services-tasks, not served here):
// the members kotlinx-coroutines-play-services' await() and ML Kit's stand-ins use.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public abstract class Task<TResult>
{
	public abstract boolean isComplete();

	public abstract boolean isCanceled();

	/** The result; throws a RuntimeException wrapping the failure when the task failed. */
	public abstract TResult getResult();

	public abstract Exception getException();

	public abstract Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener);
}
