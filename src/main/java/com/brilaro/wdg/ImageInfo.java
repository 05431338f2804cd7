package com.brilaro.wdg;

/**
 * The size of an image as it is shown, i.e. after its EXIF rotation, and its EXIF values.
 */
public class ImageInfo {
    private final Dimension mRotatedSize;
    private final MetaTags.TypedExif mExif;

    public ImageInfo(int width, int height) {
        this(new Dimension(width, height));
    }

    public ImageInfo(Dimension rotatedSize) {
        this(rotatedSize, null);
    }

    public ImageInfo(Dimension rotatedSize, MetaTags.TypedExif exif) {
        mRotatedSize = rotatedSize;
        mExif = exif;
    }

    /**
     * The image's EXIF values, null when it has none or they were not read.
     */
    public MetaTags.TypedExif getExif() {
        return mExif;
    }

    public Dimension getRotatedSize() {
        return mRotatedSize;
    }
}
