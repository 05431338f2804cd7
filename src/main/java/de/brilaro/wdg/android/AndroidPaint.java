/*
 * Adapts Android's Paint to IPaint: scalar settings go straight to one Paint created with the
 * wrapper, while enums and wrapped objects are converted first. Enum values cross by constant
 * name, and each object argument must be the Android wrapper of its kind, since it is cast to
 * reach its delegate.
 */
package de.brilaro.wdg.android;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.brilaro.wdg.IColorFilter;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IShader;
import com.brilaro.wdg.ITypeface;
import com.brilaro.wdg.IXfermode;

/**
 * An {@link IPaint} over an android.graphics.Paint.
 */
public class AndroidPaint implements IPaint {
    private final Paint mDelegate = new Paint();
    private ITypeface mTypeface;
    private IColorFilter mColorFilter;
    private IXfermode mXfermode;

    public Paint getDelegate() {
        return mDelegate;
    }

    @Override
    public IGraphics getGraphics() {
        return AndroidGraphics.getInstance();
    }

    @Override
    public Paint.FontMetrics getTextFontMetrics(CharSequence str) {
        // The metrics follow the paint's current typeface and text size; the str argument is not
        // consulted.
        return mDelegate.getFontMetrics();
    }

    @Override
    public void setSubpixelText(boolean enable) {
        mDelegate.setSubpixelText(enable);
    }

    @Override
    public void setStrokeWidth(float width) {
        mDelegate.setStrokeWidth(width);
    }

    @Override
    public void setColor(int color) {
        mDelegate.setColor(color);
    }

    @Override
    public void setAntiAlias(boolean aa) {
        mDelegate.setAntiAlias(aa);
    }

    @Override
    public void setAlpha(int alpha) {
        mDelegate.setAlpha(alpha);
    }

    @Override
    public void setStrokeJoin(Join join) {
        // Mapped by constant name: Paint.Join.valueOf throws IllegalArgumentException for a Join
        // name Android lacks.
        mDelegate.setStrokeJoin(Paint.Join.valueOf(join.name()));
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        mDelegate.setFilterBitmap(filter);
    }

    @Override
    public void setUnderlineText(boolean underlineText) {
        mDelegate.setUnderlineText(underlineText);
    }

    @Override
    public void setTextSize(float textsize) {
        mDelegate.setTextSize(textsize);
    }

    @Override
    public float getTextSize() {
        return mDelegate.getTextSize();
    }

    @Override
    public ITypeface setTypeface(ITypeface typeface) {
        mTypeface = typeface;
        // null clears the typeface; any other value must be an AndroidTypeface or the cast throws
        // ClassCastException.
        mDelegate.setTypeface(typeface == null ? null : ((AndroidTypeface) typeface).getDelegate());
        return typeface;
    }

    @Override
    public void setShader(IShader shader) {
        mDelegate.setShader(shader == null ? null : ((AndroidShader) shader).getDelegate());
    }

    @Override
    public IColorFilter setColorFilter(IColorFilter colorfilter) {
        mColorFilter = colorfilter;
        // Besides null, only an AndroidColorMatrixColorFilter is accepted here.
        mDelegate.setColorFilter(colorfilter == null ? null : ((AndroidColorMatrixColorFilter) colorfilter).getDelegate());
        return colorfilter;
    }

    @Override
    public IXfermode setXfermode(IXfermode xfermode) {
        mXfermode = xfermode;
        // A new PorterDuffXfermode is built per call from the wrapper's mode, matched to
        // PorterDuff.Mode by name; null removes the transfer mode.
        mDelegate.setXfermode(xfermode == null ? null : new PorterDuffXfermode(PorterDuff.Mode.valueOf(((AndroidXfermode) xfermode).getMode().name())));
        return xfermode;
    }

    @Override
    public float descent() {
        return mDelegate.descent();
    }

    @Override
    public float measureText(String text) {
        return mDelegate.measureText(text);
    }

    @Override
    public void setStyle(Style style) {
        // Style also crosses by name, so each value needs a Paint.Style constant of the same name.
        mDelegate.setStyle(Paint.Style.valueOf(style.name()));
    }
}
