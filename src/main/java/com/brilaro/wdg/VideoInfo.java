/*
 * An immutable pair of a video's pixel size and its length as a time Scalar; getAs converts it,
 * e.g. 90 SECONDS to 1.5 MINUTES.
 */
package com.brilaro.wdg;

/**
 * The size and length of a video.
 */
public class VideoInfo {
    private final Dimension mSize;
    private final Scalar<Scalar.UnitTime> mLength;

    public VideoInfo(Dimension size, Scalar<Scalar.UnitTime> length) {
        mSize = size;
        mLength = length;
    }

    public Dimension getSize() {
        return mSize;
    }

    public Scalar<Scalar.UnitTime> getLength() {
        return mLength;
    }
}
