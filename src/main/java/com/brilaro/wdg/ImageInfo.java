package com.brilaro.wdg;

/**
 * The size of an image as it is shown, i.e. after its EXIF rotation.
 */
public class ImageInfo {
    private final Dimension mRotatedSize;

    public ImageInfo(int width, int height) {
        this(new Dimension(width, height));
    }

    public ImageInfo(Dimension rotatedSize) {
        mRotatedSize = rotatedSize;
    }

    public Dimension getRotatedSize() {
        return mRotatedSize;
    }
}
