/*
 * Platform-neutral paint settings for color, alpha, stroke, text and typeface, plus shader,
 * color-filter and transfer-mode objects, with text measurement.
 */
package com.brilaro.wdg;

import android.graphics.Paint;

/**
 * See android.graphics.Paint
 */
public interface IPaint extends IWDGObject {

    /**
     * @see android.graphics.Paint.FontMetrics
     */
    Paint.FontMetrics getTextFontMetrics(CharSequence str);

    void setSubpixelText(boolean enable);

    void setStrokeWidth(float width);

    void setColor(int color);

    void setAntiAlias(boolean aa);

    void setAlpha(int alpha);

    void setStrokeJoin(Join join);

    void setFilterBitmap(boolean filter);

    void setUnderlineText(boolean unerlineText);

    void setTextSize(float textsize);

    float getTextSize();

    ITypeface setTypeface(ITypeface typeface);

    void setShader(IShader shader);

    IColorFilter setColorFilter(IColorFilter colorfilter);

    IXfermode setXfermode(IXfermode xfermode);

    float descent();

    float measureText(String text);

    void setStyle(Style style);

    /**
     * Corner shapes drawn where stroked segments meet.
     */
    public enum Join {
        MITER,
        ROUND,
        BEVEL
    }

    /**
     * Whether shapes are filled, outlined with the stroke width, or both.
     */
    public enum Style {
        FILL,
        STROKE,
        FILL_AND_STROKE
    }
}
