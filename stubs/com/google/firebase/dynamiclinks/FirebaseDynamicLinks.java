// Stands in for Firebase Dynamic Links (firebase-dynamic-links, not served here): no link service,
// so only a long dynamic link resolves, to the deep link in its "link" parameter.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseDynamicLinks
{
	private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

	private FirebaseDynamicLinks()
	{
	}

	public static FirebaseDynamicLinks getInstance()
	{
		return INSTANCE;
	}

	/** Null data when the intent holds no dynamic link. */
	public Task<PendingDynamicLinkData> getDynamicLink(Intent intent)
	{
		Uri data = intent != null ? intent.getData() : null;
		String link = data != null && data.isHierarchical() ? data.getQueryParameter("link") : null;
		return Tasks.forResult(link != null ? new PendingDynamicLinkData(Uri.parse(link)) : null);
	}
}
