package de.brilaro.android.sourcemanager;

import std.datasource.DataSource;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.ds.DSAuthenticationToken;

/**
 * The sign-in tokens of one data source in the auth cache.
 */
public class TokenCaches {

	public static class TokenCacheOAuth2 {
		private final AuthCacheProvider mProvider;
		private final String mDataSourceId;

		public TokenCacheOAuth2(AuthCacheProvider provider, DataSource dataSource) {
			mProvider = provider;
			mDataSourceId = dataSource.getId();
		}

		/** The cached token, or null. */
		public DSAuthenticationOAuth2.Token get() {
			return mProvider.getAuthCache().getOAuth2(mDataSourceId).asNullable();
		}

		public void put(DSAuthenticationOAuth2.Token token) {
			mProvider.getAuthCache().putOAuth2(mDataSourceId, token);
		}

		public void remove() {
			mProvider.getAuthCache().putOAuth2(mDataSourceId, null);
		}
	}

	/**
	 * The sign-in token of a data source that signs in with its own token form.
	 */
	public static class TokenCacheAuthData {
		private final AuthCacheProvider mProvider;
		private final String mDataSourceId;

		public TokenCacheAuthData(AuthCacheProvider provider, DataSource dataSource) {
			mProvider = provider;
			mDataSourceId = dataSource.getId();
		}

		/** The cached token, or null. */
		public DSAuthenticationToken.AuthDataToken get() {
			return mProvider.getAuthCache().getAuthDataToken(mDataSourceId).asNullable();
		}

		public void put(DSAuthenticationToken.AuthDataToken token) {
			mProvider.getAuthCache().putAuthDataToken(mDataSourceId, token);
		}

		public void remove() {
			mProvider.getAuthCache().putAuthDataToken(mDataSourceId, null);
		}
	}
}
