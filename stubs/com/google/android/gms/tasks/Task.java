// Stands in for Play services' Task (com.google.android.gms:play-services-tasks, not served here):
// the members kotlinx-coroutines-play-services' await(), ML Kit's and Firebase's stand-ins use.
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

	public boolean isSuccessful()
	{
		return isComplete() && !isCanceled() && getException() == null;
	}

	public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener)
	{
		return addOnCompleteListener(Runnable::run, listener);
	}

	public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener)
	{
		return addOnCompleteListener(task -> {
			if (task.isSuccessful())
			{
				listener.onSuccess(task.getResult());
			}
		});
	}

	public Task<TResult> addOnFailureListener(OnFailureListener listener)
	{
		return addOnCompleteListener(task -> {
			if (!task.isCanceled() && task.getException() != null)
			{
				listener.onFailure(task.getException());
			}
		});
	}

	public Task<TResult> addOnCanceledListener(OnCanceledListener listener)
	{
		return addOnCompleteListener(task -> {
			if (task.isCanceled())
			{
				listener.onCanceled();
			}
		});
	}
}
