package de.brilaro.picasa;

import com.brilaro.wdg.MetaTags;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import std.Optional;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;

/**
 * What PicasaWeb tells about a photo: its size in bytes, its media type, its pixel size and
 * rotation, and the EXIF values it read (exif:tags). Read from a photo entry or from the answer
 * of a photo feed.
 */
public class MetaData {

    private final long mSize;
    private final boolean mImage;
    private final Integer mWidth;
    private final Integer mHeight;
    private final int mRotation;
    private final Optional<MetaTags.IExifRead> mExif;

    public MetaData(Session session, JSONObject json) {
        JSONObject o = json.has("feed") ? json.getJSONObject("feed") : json;
        mSize = session.parseIntOpt(Node.text(o, "gphoto$size"), 0);
        mWidth = session.parseIntOpt(Node.text(o, "gphoto$width"), null);
        mHeight = session.parseIntOpt(Node.text(o, "gphoto$height"), null);
        mRotation = session.parseIntOpt(Node.text(o, "gphoto$rotation"), 0);

        // the last content entry is the one downloaded
        boolean image = false;
        JSONObject group = o.optJSONObject("media$group");
        JSONArray contents = group == null ? null : group.optJSONArray("media$content");
        if (contents != null && contents.length() > 0) {
            JSONObject content = contents.getJSONObject(contents.length() - 1);
            image = "image".equals(content.optString("medium", "")) || content.optString("type", "").startsWith("image/");
        }
        mImage = image;

        JSONObject tags = o.optJSONObject("exif$tags");
        if (tags == null) {
            mExif = Optional.none();
        } else {
            // exif:time is in ms since 1970; without it the time PicasaWeb files the photo under
            final Long taken = session.parseDateOptAsLong(Node.text(tags, "exif$time"),
                    session.parseDateOptAsLong(Node.text(o, "gphoto$timestamp"), null));
            final int width = mWidth == null ? 0 : mWidth;
            final int height = mHeight == null ? 0 : mHeight;
            mExif = Optional.some(new MetaTags.IExifRead() {
                @Override
                public Long getDateTimeOriginal() {
                    return taken;
                }

                @Override
                public double[] getLatLong() {
                    return null;
                }

                @Override
                public int getImageWidth() {
                    return width;
                }

                @Override
                public int getImageHeight() {
                    return height;
                }
            });
        }
    }

    public long getSize() {
        return mSize;
    }

    public boolean isImage() {
        return mImage;
    }

    public Optional<MetaTags.IExifRead> getExif() {
        return mExif;
    }

    /**
     * The pixel size PicasaWeb names, turned as the photo's rotation says; none when it names none.
     */
    public Optional<DTPixelRotatedDimension.Dimension> getNonExifDimension() {
        if (mWidth == null || mHeight == null) {
            return Optional.none();
        }
        if (mRotation == 90 || mRotation == 270) {
            return Optional.some(new DTPixelRotatedDimension.Dimension(mHeight, mWidth));
        }
        return Optional.some(new DTPixelRotatedDimension.Dimension(mWidth, mHeight));
    }
}
