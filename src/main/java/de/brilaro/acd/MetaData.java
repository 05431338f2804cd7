/*
 * Reads a drive node's contentProperties into size, content type and, when an image object is
 * present, EXIF values. A node without contentProperties gives size 0, an empty content type and
 * no EXIF.
 */
package de.brilaro.acd;

import com.brilaro.wdg.MetaTags;

import de.brilaro.core.json.JSONObject;

import std.Optional;

/**
 * What the drive knows about a file's content: size, type and, for photos, the EXIF values it
 * read (contentProperties of a node).
 */
public class MetaData {

    private final long mSize;
    private final String mContentType;
    private final Optional<MetaTags.IExifRead> mExif;

    public MetaData(Session session, JSONObject node) {
        JSONObject props = node.optJSONObject("contentProperties");
        mSize = props == null ? 0 : props.optLong("size", 0);
        mContentType = props == null ? "" : props.optString("contentType", "");
        JSONObject image = props == null ? null : props.optJSONObject("image");
        if (image == null) {
            mExif = Optional.none();
        } else {
            // Parsed once with the session's parser; null when the node has no dateTimeOriginal.
            final Long taken = image.has("dateTimeOriginal") ? session.parseDateOptAsLong(image.optString("dateTimeOriginal"), null) : null;
            // Only both coordinates together give a pair, as {latitude, longitude}; either one
            // missing gives null.
            final double[] latLong = image.has("gpsLatitude") && image.has("gpsLongitude")
                    ? new double[]{image.optDouble("gpsLatitude", 0), image.optDouble("gpsLongitude", 0)} : null;
            mExif = Optional.some(new MetaTags.IExifRead() {
                @Override
                public Long getDateTimeOriginal() {
                    return taken;
                }

                @Override
                public double[] getLatLong() {
                    return latLong;
                }

                @Override
                public int getImageWidth() {
                    // Width and height are read from the image object on each call, 0 when absent.
                    return image.optInt("width", 0);
                }

                @Override
                public int getImageHeight() {
                    return image.optInt("height", 0);
                }
            });
        }
    }

    public long getSize() {
        return mSize;
    }

    public boolean isImage() {
        // A missing content type counts as not an image.
        return mContentType.startsWith("image/");
    }

    public Optional<MetaTags.IExifRead> getExif() {
        return mExif;
    }
}
