package de.brilaro.android.sourcemanager;

import android.content.Context;

/**
 * Gives the sources the context to show their dialogs in and the cache of sign-ins.
 */
public interface ContextProvider extends AuthCacheProvider {
	Context getContext();
}
