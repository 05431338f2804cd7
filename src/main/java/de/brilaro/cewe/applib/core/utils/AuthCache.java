package de.brilaro.cewe.applib.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import de.brilaro.android.sourcemanager.AuthCacheProvider;
import de.brilaro.core.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.LoggerFactory;

import std.Optional;
import std.datasource.DataSource;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.ds.DSAuthenticationToken;

/**
 * The sign-ins of the photo sources, kept in the app's private preferences so they outlast the
 * process; every cache created shares them. Server logins are kept the same way; the sign-in
 * tokens of a source's own form (AuthDataToken) only while the process lives.
 */
public class AuthCache implements AuthCacheProvider.AuthCache {

	private static final String PREFS = "auth_cache";
	private static final String OAUTH2 = "oauth2.";
	private static final String SERVER = "server.";
	private static final Map<String, DSAuthenticationToken.AuthDataToken> sAuthDataTokens = new ConcurrentHashMap<>();

	/**
	 * A login to a server: its address, user and password.
	 */
	public static class ServerLogin {
		public final String host;
		public final String user;
		public final String password;

		public ServerLogin(String host, String user, String password) {
			this.host = host;
			this.user = user;
			this.password = password;
		}
	}

	private final SharedPreferences mPrefs;

	private AuthCache(Context context) {
		mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static AuthCacheProvider.AuthCache createAuthCache(Context context) {
		return new AuthCache(context);
	}

	@Override
	public Optional<DSAuthenticationOAuth2.Token> getOAuth2(String dataSourceId) {
		String json = mPrefs.getString(OAUTH2 + dataSourceId, null);
		if (json == null) {
			return Optional.none();
		}
		try {
			return Optional.some(DSAuthenticationOAuth2.Token.fromJson(new JSONObject(json)));
		} catch (RuntimeException e) {
			LoggerFactory.getLogger(AuthCache.class).warn("dropping the unreadable sign-in of {}", dataSourceId, e);
			mPrefs.edit().remove(OAUTH2 + dataSourceId).apply();
			return Optional.none();
		}
	}

	@Override
	public void putOAuth2(String dataSourceId, DSAuthenticationOAuth2.Token token) {
		if (token == null) {
			mPrefs.edit().remove(OAUTH2 + dataSourceId).apply();
			return;
		}
		JSONObject json = new JSONObject();
		for (Map.Entry<String, String> e : token.getExtra().entrySet()) {
			json.put(e.getKey(), e.getValue());
		}
		json.put("access_token", token.getAccessToken());
		json.put("token_type", token.getTokenType());
		mPrefs.edit().putString(OAUTH2 + dataSourceId, json.toString()).apply();
	}

	@Override
	public Optional<DSAuthenticationToken.AuthDataToken> getAuthDataToken(String dataSourceId) {
		return Optional.some(sAuthDataTokens.get(dataSourceId));
	}

	@Override
	public void putAuthDataToken(String dataSourceId, DSAuthenticationToken.AuthDataToken token) {
		if (token == null) {
			sAuthDataTokens.remove(dataSourceId);
		} else {
			sAuthDataTokens.put(dataSourceId, token);
		}
	}

	/**
	 * Keeps the OAuth2 sign-in of the data source; null removes it.
	 */
	public static void putAuthenticationOAuth2(Context context, DataSource ds, DSAuthenticationOAuth2.Token token) {
		new AuthCache(context).putOAuth2(ds.getId(), token);
	}

	/**
	 * Keeps the sign-in token of the data source while the process lives; null removes it.
	 */
	public static void putAuthenticationAuthDataToken(Context context, DataSource ds, DSAuthenticationToken.AuthDataToken token) {
		if (token == null) {
			sAuthDataTokens.remove(ds.getId());
		} else {
			sAuthDataTokens.put(ds.getId(), token);
		}
	}

	/**
	 * Keeps the server login of the data source; null removes it.
	 */
	public static void putAuthenticationServer(Context context, DataSource ds, ServerLogin login) {
		SharedPreferences prefs = new AuthCache(context).mPrefs;
		if (login == null) {
			prefs.edit().remove(SERVER + ds.getId()).apply();
			return;
		}
		JSONObject json = new JSONObject();
		json.put("host", login.host);
		json.put("user", login.user);
		json.put("password", login.password);
		prefs.edit().putString(SERVER + ds.getId(), json.toString()).apply();
	}
}
