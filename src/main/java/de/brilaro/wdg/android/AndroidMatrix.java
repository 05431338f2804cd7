/*
 * Adapts Android's 3x3 Matrix to the IMatrix interface, passing each call to one wrapped Matrix.
 * Arguments that are other IMatrix objects go through unwrap, which shares the Android delegate
 * when there is one and otherwise copies the nine values into a fresh Matrix.
 */
package de.brilaro.wdg.android;

import android.graphics.Matrix;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;

/**
 * An {@link IMatrix} over an android.graphics.Matrix.
 */
public class AndroidMatrix implements IMatrix {
    private final Matrix mDelegate;

    public AndroidMatrix() {
        this(new Matrix());
    }

    public AndroidMatrix(Matrix delegate) {
        mDelegate = delegate;
    }

    /**
     * For an AndroidMatrix this returns its live delegate, so later changes to it are seen; any
     * other IMatrix is copied once through getValues, so later changes to that source are not
     * seen.
     */
    static Matrix unwrap(IMatrix m) {
        if (m instanceof AndroidMatrix) {
            return ((AndroidMatrix) m).mDelegate;
        }
        float[] v = new float[9];
        m.getValues(v);
        Matrix ret = new Matrix();
        ret.setValues(v);
        return ret;
    }

    /**
     * The wrapped Matrix itself, not a copy; changing it changes this IMatrix.
     */
    public Matrix getDelegate() {
        return mDelegate;
    }

    @Override
    public IGraphics getGraphics() {
        return AndroidGraphics.getInstance();
    }

    @Override
    public void getValues(float[] values) {
        mDelegate.getValues(values);
    }

    @Override
    public void setValues(float[] values) {
        mDelegate.setValues(values);
    }

    @Override
    public void set(IMatrix src) {
        mDelegate.set(unwrap(src));
    }

    @Override
    public void setScale(float sx, float sy) {
        mDelegate.setScale(sx, sy);
    }

    @Override
    public boolean postScale(float sx, float sy) {
        return mDelegate.postScale(sx, sy);
    }

    @Override
    public boolean postTranslate(float dx, float dy) {
        return mDelegate.postTranslate(dx, dy);
    }

    public boolean preTranslate(float dx, float dy) {
        return mDelegate.preTranslate(dx, dy);
    }

    @Override
    public boolean preConcat(IMatrix other) {
        return mDelegate.preConcat(unwrap(other));
    }

    public boolean postConcat(IMatrix other) {
        return mDelegate.postConcat(unwrap(other));
    }

    /**
     * Writes the inverse into the given matrix; false when this one cannot be inverted.
     */
    @Override
    public boolean invert(IMatrix inverse) {
        // The inverse is built in a temporary Matrix and copied out by value, so the target may be
        // any IMatrix implementation; when inversion fails the target is left as it was.
        Matrix inv = new Matrix();
        if (!mDelegate.invert(inv)) {
            return false;
        }
        float[] v = new float[9];
        inv.getValues(v);
        inverse.setValues(v);
        return true;
    }

    @Override
    public void mapPoints(float[] src, float[] dst) {
        // Android's mapPoints takes the destination first, hence the swapped arguments.
        mDelegate.mapPoints(dst, src);
    }

    /**
     * Maps the rectangle in place to the bounds of its image.
     */
    public boolean mapRect(RectF rect) {
        // The RectF is copied into an Android RectF and the mapped bounds are copied back; the
        // result is Android's answer to whether the mapped rectangle is still axis-aligned.
        android.graphics.RectF r = new android.graphics.RectF(rect.left, rect.top, rect.right, rect.bottom);
        boolean ret = mDelegate.mapRect(r);
        rect.set(r.left, r.top, r.right, r.bottom);
        return ret;
    }

    @Override
    public boolean rectStaysRect() {
        return mDelegate.rectStaysRect();
    }

    @Override
    public float mapRadius(float radius) {
        return mDelegate.mapRadius(radius);
    }

    @Override
    public String toString() {
        return mDelegate.toString();
    }
}
