// Stands in for Play Core's ReviewManager (com.google.android.play:review, not served here): there
// is no Play Store app here, so no review flow can be had; launching one ends at once.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

public class ReviewManager
{
	ReviewManager()
	{
	}

	public Task<ReviewInfo> requestReviewFlow()
	{
		return Task.forException(new IllegalStateException("the Play Store is not available"));
	}

	public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo)
	{
		return Task.forResult(null);
	}
}
