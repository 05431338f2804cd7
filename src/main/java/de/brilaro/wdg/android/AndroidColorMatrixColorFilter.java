/*
 * Wraps an Android ColorMatrixColorFilter built from a colour matrix definition, which Android
 * expects as the 20 values of a 4x5 matrix, and exposes it as an IColorMatrixColorFilter.
 */
package de.brilaro.wdg.android;

import android.graphics.ColorMatrixColorFilter;

import com.brilaro.wdg.IColorMatrixColorFilter;
import com.brilaro.wdg.IGraphics;

public class AndroidColorMatrixColorFilter implements IColorMatrixColorFilter {
    private final ColorMatrixColorFilter mDelegate;

    public AndroidColorMatrixColorFilter(float[] cmDefinition) {
        mDelegate = new ColorMatrixColorFilter(cmDefinition);
    }

    public ColorMatrixColorFilter getDelegate() {
        return mDelegate;
    }

    @Override
    public IGraphics getGraphics() {
        return AndroidGraphics.getInstance();
    }
}
