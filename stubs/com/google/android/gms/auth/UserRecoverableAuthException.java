// Stands in for Play services' UserRecoverableAuthException (play-services-auth, not served here):
// the user has to act (the intent) before a token can be had.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException
{
	private final Intent mIntent;

	public UserRecoverableAuthException(String message, Intent intent)
	{
		super(message);
		mIntent = intent;
	}

	public Intent getIntent()
	{
		return mIntent == null ? null : new Intent(mIntent);
	}
}
