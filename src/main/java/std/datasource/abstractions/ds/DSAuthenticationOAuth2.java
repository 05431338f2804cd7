package std.datasource.abstractions.ds;

import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import de.brilaro.core.json.JSONObject;

import std.None;
import std.Result;
import std.datasource.DSErr;

/**
 * Signs in with OAuth 2: oauthStart gives the page the user signs in on, oauthFinish turns the
 * redirect the page ends with into a token, oauthUpdateAuthentication signs in with a token.
 */
public interface DSAuthenticationOAuth2 {

	URL oauthStart (Client client);

	Result<Token, DSErr> oauthFinish (Client client, URL redirectURL);

	Result<None, DSErr> oauthUpdateAuthentication (Client client, Token token, boolean validate);

	enum AuthorizationFlow {
		/** the page redirects with an authorization code */
		Code,
		/** the page redirects with the token itself */
		Token
	}

	/**
	 * The app as registered with the service.
	 */
	final class Client {
		private final AuthorizationFlow mFlow;
		private final String mId;
		private final String mSecret;
		private final URL mRedirectURL;
		private final Map<String, String> mExtra;

		public Client (AuthorizationFlow flow, String id, String secret, URL redirectURL, Map<String, String> extra) {
			mFlow = flow;
			mId = id;
			mSecret = secret;
			mRedirectURL = redirectURL;
			mExtra = Collections.unmodifiableMap(new TreeMap<>(extra));
		}

		public AuthorizationFlow getFlow () {
			return mFlow;
		}

		public String getId () {
			return mId;
		}

		public String getSecret () {
			return mSecret;
		}

		public URL getRedirectURL () {
			return mRedirectURL;
		}

		/**
		 * Further parameters of the sign-in, e.g. "scope".
		 */
		public Map<String, String> getExtra () {
			return mExtra;
		}
	}

	/**
	 * An access token with its type; the other members of the service's token answer (e.g.
	 * "expires_in", "refresh_token") are kept as extras.
	 */
	final class Token {
		private final String mAccessToken;
		private final String mTokenType;
		private final Map<String, String> mExtra;

		public Token (String accessToken, String tokenType, Map<String, String> extra) {
			mAccessToken = accessToken;
			mTokenType = tokenType;
			mExtra = Collections.unmodifiableMap(new TreeMap<>(extra));
		}

		/**
		 * Reads a token answer: "access_token", "token_type" and the rest as extras.
		 */
		public static Token fromJson (JSONObject json) {
			Map<String, String> extra = new TreeMap<>();
			for (String key : json.keySet()) {
				if (key.equals("access_token") || key.equals("token_type")) continue;
				extra.put(key, json.optString(key));
			}
			return new Token(json.getString("access_token"), json.optString("token_type", "Bearer"), extra);
		}

		public String getAccessToken () {
			return mAccessToken;
		}

		public String getTokenType () {
			return mTokenType;
		}

		public Map<String, String> getExtra () {
			return mExtra;
		}
	}
}
