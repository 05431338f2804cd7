// Stands in for Play Core's ReviewInfo (com.google.android.play:review, not served here): the
// permission to show one review flow.
package com.google.android.play.core.review;

public final class ReviewInfo
{
	ReviewInfo()
	{
	}
}
