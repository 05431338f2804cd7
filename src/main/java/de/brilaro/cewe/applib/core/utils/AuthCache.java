package de.brilaro.cewe.applib.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import de.brilaro.android.sourcemanager.AuthCacheProvider;
import de.brilaro.core.json.JSONObject;

import java.util.Map;

import org.slf4j.LoggerFactory;

import std.Optional;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;

/**
 * The sign-ins of the photo sources, kept in the app's private preferences so they outlast the
 * process; every cache created shares them.
 */
public class AuthCache implements AuthCacheProvider.AuthCache {

	private static final String PREFS = "auth_cache";
	private static final String OAUTH2 = "oauth2.";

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
}
