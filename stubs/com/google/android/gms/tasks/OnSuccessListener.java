// Stands in for Play services' OnSuccessListener (play-services-tasks, not served here).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult>
{
	void onSuccess(TResult result);
}
