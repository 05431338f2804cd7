// Stands in for Play services' GoogleSignInOptions (play-services-auth, not served here): what a
// sign-in asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class GoogleSignInOptions
{
	/**
	 * The library's default asks for the user's id and basic profile; this one holds no scopes and
	 * no email request.
	 */
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(Collections.emptyList(), false);

	private final List<Scope> mScopes;
	private final boolean mEmail;

	private GoogleSignInOptions(List<Scope> scopes, boolean email)
	{
		mScopes = scopes;
		mEmail = email;
	}

	public List<Scope> getScopes()
	{
		return mScopes;
	}

	public boolean isEmailRequested()
	{
		return mEmail;
	}

	public static final class Builder
	{
		private final List<Scope> mScopes;
		private boolean mEmail;

		public Builder(GoogleSignInOptions options)
		{
			mScopes = new ArrayList<>(options.mScopes);
			mEmail = options.mEmail;
		}

		public Builder requestScopes(Scope scope, Scope... more)
		{
			mScopes.add(scope);
			mScopes.addAll(Arrays.asList(more));
			return this;
		}

		public Builder requestEmail()
		{
			mEmail = true;
			return this;
		}

		public GoogleSignInOptions build()
		{
			return new GoogleSignInOptions(Collections.unmodifiableList(new ArrayList<>(mScopes)), mEmail);
		}
	}
}
