package com.brilaro.wdg;

/**
 * How a decoded image is sized: unchanged, or scaled uniformly so that it covers a target size.
 */
public class Scale {
    private static final Scale NONE = new Scale(0, 0);

    private final int mWidth;
    private final int mHeight;

    private Scale(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public static Scale none() {
        return NONE;
    }

    /**
     * Scales so that both sides are at least the given ones, keeping the aspect ratio.
     */
    public static Scale scaleToFitOutside(int width, int height) {
        return new Scale(width, height);
    }

    /**
     * Scales so that the height is the given one, keeping the aspect ratio.
     */
    public static Scale scaleToMatchHeight(int height) {
        return new Scale(0, height);
    }

    public boolean isNone() {
        return this == NONE;
    }

    /**
     * The size the given one takes under this scale; e.g. 400x200 scaled to fit outside 100x100
     * gives 200x100.
     */
    public Dimension apply(Dimension size) {
        if (isNone() || size.width <= 0 || size.height <= 0) {
            return size;
        }
        float f = getFactor(size);
        return new Dimension(Math.max(1, Math.round(size.width * f)), Math.max(1, Math.round(size.height * f)));
    }

    public float getFactor(Dimension size) {
        if (isNone()) {
            return 1;
        }
        return Math.max(mWidth / (float) size.width, mHeight / (float) size.height);
    }
}
