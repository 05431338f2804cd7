// Stands in for Play services' Scope (play-services-base, not served here): an OAuth2 scope.
package com.google.android.gms.common.api;

public final class Scope
{
	private final String mScopeUri;

	public Scope(String scopeUri)
	{
		mScopeUri = scopeUri;
	}

	public String getScopeUri()
	{
		return mScopeUri;
	}

	@Override
	public String toString()
	{
		return mScopeUri;
	}
}
