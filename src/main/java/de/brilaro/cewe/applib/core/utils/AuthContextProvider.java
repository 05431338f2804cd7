package de.brilaro.cewe.applib.core.utils;

import android.content.Context;

import de.brilaro.android.sourcemanager.AuthCacheProvider;
import de.brilaro.android.sourcemanager.ContextProvider;

/**
 * Hands the photo sources a context (for their dialogs) and the app's sign-in cache.
 */
public class AuthContextProvider implements ContextProvider {

	private final Context mContext;
	private final AuthCacheProvider.AuthCache mAuthCache;

	public AuthContextProvider(Context context) {
		mContext = context;
		mAuthCache = de.brilaro.cewe.applib.core.utils.AuthCache.createAuthCache(context);
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	@Override
	public AuthCacheProvider.AuthCache getAuthCache() {
		return mAuthCache;
	}
}
