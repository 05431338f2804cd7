package de.brilaro.dbx;

import de.brilaro.core.json.JSONObject;

/**
 * The pixel size Dropbox reports for a photo or video (media_info of a file).
 */
public class DbxMetadataPhoto {

    private final int mWidth;
    private final int mHeight;

    private DbxMetadataPhoto(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * Reads {"metadata":{"dimensions":{"width":..,"height":..}}}; null when there is no media info
     * or it has no dimensions (still pending at Dropbox).
     */
    public static DbxMetadataPhoto parse(JSONObject mediaInfo) {
        if (mediaInfo == null) return null;
        JSONObject metadata = mediaInfo.optJSONObject("metadata");
        JSONObject dimensions = metadata == null ? null : metadata.optJSONObject("dimensions");
        if (dimensions == null) return null;
        return new DbxMetadataPhoto(dimensions.getInt("width"), dimensions.getInt("height"));
    }

    /**
     * The shape parse reads.
     */
    public JSONObject toJson() {
        JSONObject dimensions = new JSONObject();
        dimensions.put("width", mWidth);
        dimensions.put("height", mHeight);
        JSONObject metadata = new JSONObject();
        metadata.put(".tag", "photo");
        metadata.put("dimensions", dimensions);
        JSONObject o = new JSONObject();
        o.put(".tag", "metadata");
        o.put("metadata", metadata);
        return o;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
