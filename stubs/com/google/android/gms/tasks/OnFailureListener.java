// Stands in for Play services' OnFailureListener (play-services-tasks, not served here).
package com.google.android.gms.tasks;

public interface OnFailureListener
{
	void onFailure(Exception e);
}
