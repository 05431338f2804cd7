package de.brilaro.android.sourcemanager;

import std.Optional;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.ds.DSAuthenticationToken;

/**
 * Gives the cache in which the sources keep their sign-ins.
 */
public interface AuthCacheProvider {

	/**
	 * The sign-ins of the sources, by data source id.
	 */
	interface AuthCache {
		Optional<DSAuthenticationOAuth2.Token> getOAuth2(String dataSourceId);

		/** A null token removes the entry. */
		void putOAuth2(String dataSourceId, DSAuthenticationOAuth2.Token token);

		Optional<DSAuthenticationToken.AuthDataToken> getAuthDataToken(String dataSourceId);

		/** A null token removes the entry. */
		void putAuthDataToken(String dataSourceId, DSAuthenticationToken.AuthDataToken token);
	}

	AuthCache getAuthCache();
}
