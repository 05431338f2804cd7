/*
 * Options for one image decode: a scale that defaults to Scale.none(), and an output image-info
 * slot read through getOutImageInfo.
 */
package com.brilaro.wdg;

public class ImageDecoderOptions {
    private Scale mScale = Scale.none();
    /**
     * One 16,384-byte buffer per thread, created by the first options object built on that thread
     * and reused by later ones.
     */
    private static final ThreadLocal<byte[]> sDefaultBuffer = new ThreadLocal<>();
    private ImageInfo mOutImageInfo;

    public ImageDecoderOptions() {
        if (sDefaultBuffer.get() == null) {
            sDefaultBuffer.set(new byte[128 * 128]);
        }
        byte[] buf = sDefaultBuffer.get();
    }

    public Scale getScale() {
        return mScale;
    }

    public void setScale(Scale scale) {
        mScale = scale;
    }

    public ImageInfo getOutImageInfo() {
        return mOutImageInfo;
    }

    public void setAutoRotate(boolean b) {

    }

    public void setPreferQualityOverSpeed(boolean b) {

    }
}
