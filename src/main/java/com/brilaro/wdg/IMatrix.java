package com.brilaro.wdg;

/**
 * A 3x3 matrix for 2d transformations; the calls and the value order follow android.graphics.Matrix.
 */
public interface IMatrix extends IWDGObject {

    void getValues(float[] values);

    void setValues(float[] values);

    void set(IMatrix src);

    void setScale(float sx, float sy);

    boolean postScale(float sx, float sy);

    boolean postTranslate(float dx, float dy);

    boolean preConcat(IMatrix other);

    boolean rectStaysRect();

    float mapRadius(float radius);

    /**
     * Writes the inverse into the given matrix; false when this one cannot be inverted.
     */
    boolean invert(IMatrix inverse);

    /**
     * Maps the points (x, y pairs) of src into dst.
     */
    void mapPoints(float[] src, float[] dst);
}
