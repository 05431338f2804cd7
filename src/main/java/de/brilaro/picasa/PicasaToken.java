package de.brilaro.picasa;

import de.brilaro.core.json.JSONObject;

/**
 * An OAuth2 access token for PicasaWeb with the refresh token that renews it.
 */
public class PicasaToken {

    private final String mTokenType;
    private final long mExpiresIn;
    private final String mAccessToken;
    private final String mRefreshToken;

    public PicasaToken(String tokenType, Long expiresIn, String accessToken, String refreshToken) {
        mTokenType = tokenType;
        mExpiresIn = expiresIn;
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
    }

    /**
     * From the token endpoint's answer (token_type, expires_in, access_token, refresh_token).
     */
    public PicasaToken(JSONObject json) {
        this(json, json.optString("refresh_token", null));
    }

    /**
     * From a refresh answer, which carries no refresh token of its own.
     */
    public PicasaToken(JSONObject json, String refreshToken) {
        this(json.optString("token_type", "Bearer"), json.optLong("expires_in", 0), json.getString("access_token"), refreshToken);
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
