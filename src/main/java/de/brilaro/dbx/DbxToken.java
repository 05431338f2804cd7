/*
 * Holds a Dropbox access token with its type and the user id, built either directly or from the
 * token endpoint's JSON reply.
 */
package de.brilaro.dbx;

import de.brilaro.core.json.JSONObject;

/**
 * A bearer token for one Dropbox user.
 */
public class DbxToken {

    private final String mAccessToken;
    private final String mTokenType;
    private final String mUid;

    public DbxToken(String accessToken, String tokenType, String uid) {
        mAccessToken = accessToken;
        mTokenType = tokenType;
        mUid = uid;
    }

    /**
     * From the token endpoint's answer (access_token, token_type, uid).
     */
    public DbxToken(JSONObject json) {
        // token_type falls back to "bearer" and uid to null when the reply lacks them, while
        // access_token is read without a fallback.
        this(json.getString("access_token"), json.optString("token_type", "bearer"), json.optString("uid", null));
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getTokenType() {
        return mTokenType;
    }

    public String getUid() {
        return mUid;
    }
}
