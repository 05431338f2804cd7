// Stands in for Play services' GoogleSignInClient (play-services-auth, not served here): signing
// in picks a Google account of the device.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient
{
	private final Context mContext;
	private final GoogleSignInOptions mOptions;

	GoogleSignInClient(Context context, GoogleSignInOptions options)
	{
		mContext = context;
		mOptions = options;
	}

	public Intent getSignInIntent()
	{
		return AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
	}

	public Task<Void> signOut()
	{
		return Tasks.forResult(null);
	}
}
