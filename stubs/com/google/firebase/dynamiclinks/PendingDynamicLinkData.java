// Stands in for Firebase Dynamic Links' PendingDynamicLinkData (firebase-dynamic-links, not served here).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public final class PendingDynamicLinkData
{
	private final Uri mLink;

	public PendingDynamicLinkData(Uri link)
	{
		mLink = link;
	}

	public Uri getLink()
	{
		return mLink;
	}
}
