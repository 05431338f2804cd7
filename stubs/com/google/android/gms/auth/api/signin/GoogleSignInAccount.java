// Stands in for Play services' GoogleSignInAccount (play-services-auth, not served here).
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount
{
	private final String mEmail;

	GoogleSignInAccount(String email)
	{
		mEmail = email;
	}

	public String getEmail()
	{
		return mEmail;
	}
}
