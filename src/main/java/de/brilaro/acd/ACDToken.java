package de.brilaro.acd;

import de.brilaro.core.json.JSONObject;

/**
 * An access token with the refresh token that renews it.
 */
public class ACDToken {

    private final String mTokenType;
    private final long mExpiresIn;
    private final String mAccessToken;
    private final String mRefreshToken;

    public ACDToken(String tokenType, long expiresIn, String accessToken, String refreshToken) {
        mTokenType = tokenType;
        mExpiresIn = expiresIn;
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
    }

    /**
     * From the token endpoint's answer (token_type, expires_in, access_token, refresh_token).
     */
    public ACDToken(JSONObject json) {
        this(json.optString("token_type", "bearer"), json.optLong("expires_in", 0), json.getString("access_token"), json.optString("refresh_token", null));
    }

    public String getTokenType() {
        return mTokenType;
    }

    /**
     * Seconds the access token lasts from when it was handed out.
     */
    public long getExpiresIn() {
        return mExpiresIn;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }
}
