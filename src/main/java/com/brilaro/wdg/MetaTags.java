package com.brilaro.wdg;

import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Image meta data (EXIF): reading the typed values and copying tags between files.
 */
public final class MetaTags {
    /**
     * The date formats met in meta data, most specific first.
     */
    public static final String[] DATE_FORMATS = {
            "yyyy:MM:dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd"
    };

    private MetaTags() {
    }

    /**
     * Raw EXIF values of an image.
     */
    public interface IExifRead {
        /**
         * When the picture was taken, in ms since 1970, null when unknown.
         */
        Long getDateTimeOriginal();

        /**
         * {latitude, longitude} in degrees, null when unknown.
         */
        double[] getLatLong();

        /**
         * Pixel width the EXIF data names, 0 when unknown.
         */
        int getImageWidth();

        /**
         * Pixel height the EXIF data names, 0 when unknown.
         */
        int getImageHeight();
    }

    /**
     * The EXIF values the app uses, typed.
     */
    public static class TypedExif {
        private final Long mDateTimeOriginal;
        private final double[] mLatLong;

        public TypedExif(IExifRead read) {
            mDateTimeOriginal = read.getDateTimeOriginal();
            mLatLong = read.getLatLong();
        }

        public Long dateTimeOriginal() {
            return mDateTimeOriginal;
        }

        public GpsCoords gpsCoords() {
            return mLatLong == null ? null : new GpsCoords(mLatLong[0], mLatLong[1]);
        }
    }

    public static class GpsCoords {
        public final double lat;
        public final double lng;

        public GpsCoords(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }
    }

    /**
     * Reads the EXIF data of the stream.
     */
    public static IExifRead read(InputStream in) throws IOException {
        ExifInterface exif = new ExifInterface(in);
        return new IExifRead() {
            @Override
            public Long getDateTimeOriginal() {
                String v = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
                if (v == null) {
                    return null;
                }
                SimpleDateFormat f = new SimpleDateFormat(DATE_FORMATS[0], Locale.US);
                f.setTimeZone(TimeZone.getDefault());
                try {
                    return f.parse(v).getTime();
                } catch (ParseException e) {
                    return null;
                }
            }

            @Override
            public double[] getLatLong() {
                float[] ll = new float[2];
                return exif.getLatLong(ll) ? new double[]{ll[0], ll[1]} : null;
            }

            @Override
            public int getImageWidth() {
                return exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
            }

            @Override
            public int getImageHeight() {
                return exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
            }
        };
    }

    /**
     * Copies the named tags of the stream's image into the image file dst.
     */
    public static void transferTags(InputStream src, File dst, String... tags) throws IOException {
        ExifInterface from = new ExifInterface(src);
        ExifInterface to = new ExifInterface(dst.getAbsolutePath());
        for (String tag : tags) {
            String v = from.getAttribute(tag);
            if (v != null) {
                to.setAttribute(tag, v);
            }
        }
        to.saveAttributes();
    }
}
