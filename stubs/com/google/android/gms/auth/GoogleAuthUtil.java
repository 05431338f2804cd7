// Stands in for Play services' GoogleAuthUtil (play-services-auth, not served here): tokens come
// from the device's AccountManager, which asks the account's authenticator.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

/**
 * Tokens come from AccountManager.getAuthToken, not from Play services. So a missing or outdated
 * Play services app never raises GooglePlayServicesAvailabilityException here, as the library's
 * getToken can. A consent the authenticator needs comes back as UserRecoverableAuthException
 * holding its intent.
 */
public final class GoogleAuthUtil
{
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	private GoogleAuthUtil()
	{
	}

	public static String getToken(Context context, Account account, String scope) throws IOException, GoogleAuthException
	{
		try
		{
			Bundle result = AccountManager.get(context).getAuthToken(account, scope, null, false, null, null).getResult();
			String token = result.getString(AccountManager.KEY_AUTHTOKEN);
			if (token != null)
			{
				return token;
			}
			Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
			if (intent != null)
			{
				throw new UserRecoverableAuthException("NeedPermission", intent);
			}
			throw new GoogleAuthException("no token for " + account.name);
		}
		catch (OperationCanceledException | AuthenticatorException e)
		{
			throw new GoogleAuthException(String.valueOf(e.getMessage()), e);
		}
	}

	public static void clearToken(Context context, String token)
	{
		AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
	}
}
