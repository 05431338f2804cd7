package de.brilaro.acd;

import de.brilaro.core.json.JSONObject;

/**
 * Where the user's drive is served: the metadata and the content URL the account endpoint names.
 */
public class Endpoint {

    private final String mMetadataUrl;
    private final String mContentUrl;

    public Endpoint(JSONObject json) {
        mMetadataUrl = json.getString("metadataUrl");
        mContentUrl = json.getString("contentUrl");
    }

    public String getMetadataUrl() {
        return mMetadataUrl;
    }

    public String getContentUrl() {
        return mContentUrl;
    }
}
