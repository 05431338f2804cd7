// Stands in for Play services' GoogleAuthException (play-services-auth, not served here).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception
{
	public GoogleAuthException(String message)
	{
		super(message);
	}

	public GoogleAuthException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
