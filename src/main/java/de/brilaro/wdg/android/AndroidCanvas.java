/*
 * Forwards the ICanvas drawing calls to an Android Canvas, converting the toolkit's types on the
 * way. Paints are unwrapped from AndroidPaint, rects are copied into android.graphics.Rect,
 * matrices are unwrapped through AndroidMatrix, and bitmaps are turned into Android bitmaps. Text
 * goes through the graphics object's text renderer when one is set, and through Canvas.drawText
 * otherwise. Transform and clip state lives only in the wrapped Canvas, so save and restore pair
 * as they do there.
 */
package de.brilaro.wdg.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IRegion;
import com.brilaro.wdg.Rect;
import com.brilaro.wdg.RectF;

/**
 * An {@link ICanvas} over an android.graphics.Canvas.
 */
public class AndroidCanvas implements ICanvas {
    private final Canvas mDelegate;

    public AndroidCanvas(Canvas delegate) {
        mDelegate = delegate;
    }

    public Canvas getDelegate() {
        return mDelegate;
    }

    private static Paint paint(IPaint p) {
        // Every IPaint passed here must be an AndroidPaint, or the cast throws; null means no
        // paint.
        return p == null ? null : ((AndroidPaint) p).getDelegate();
    }

    private static android.graphics.Rect rect(Rect r) {
        // Creates a new Android rect on each call. Null stays null, which for drawBitmap's src
        // means the whole bitmap.
        return r == null ? null : new android.graphics.Rect(r.left, r.top, r.right, r.bottom);
    }

    @Override
    public IGraphics getGraphics() {
        return AndroidGraphics.getInstance();
    }

    @Override
    public int save() {
        return mDelegate.save();
    }

    @Override
    public void restore() {
        mDelegate.restore();
    }

    @Override
    public void translate(float dx, float dy) {
        mDelegate.translate(dx, dy);
    }

    @Override
    public void scale(float sx, float sy) {
        mDelegate.scale(sx, sy);
    }

    @Override
    public void scale(float sx, float sy, float px, float py) {
        mDelegate.scale(sx, sy, px, py);
    }

    @Override
    public void rotate(float degrees) {
        mDelegate.rotate(degrees);
    }

    @Override
    public void rotate(float degrees, float px, float py) {
        mDelegate.rotate(degrees, px, py);
    }

    @Override
    public IMatrix getMatrix() {
        return new AndroidMatrix(mDelegate.getMatrix());
    }

    @Override
    public void setMatrix(IMatrix matrix) {
        // Null is passed on, which resets the Android canvas to the identity matrix.
        mDelegate.setMatrix(matrix == null ? null : AndroidMatrix.unwrap(matrix));
    }

    @Override
    public boolean clipRect(float left, float top, float right, float bottom) {
        return mDelegate.clipRect(left, top, right, bottom);
    }

    @Override
    public boolean clipRect(RectF rect) {
        return mDelegate.clipRect(rect.left, rect.top, rect.right, rect.bottom);
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean clipRect(RectF rect, IRegion.Op op) {
        android.graphics.RectF r = new android.graphics.RectF(rect.left, rect.top, rect.right, rect.bottom);
        // DIFFERENCE goes through clipOutRect. The other ops are matched to Region.Op by enum
        // name, so an op without a same-named Region.Op throws IllegalArgumentException.
        if (op == IRegion.Op.DIFFERENCE) {
            return mDelegate.clipOutRect(r);
        }
        return mDelegate.clipRect(r, Region.Op.valueOf(op.name()));
    }

    @Override
    public boolean clipRect(float left, float top, float right, float bottom, IRegion.Op op) {
        // Delegates to the RectF overload so both forms share the op mapping.
        return clipRect(new RectF(left, top, right, bottom), op);
    }

    @Override
    public void drawColor(int color) {
        mDelegate.drawColor(color);
    }

    @Override
    public void drawRect(float left, float top, float right, float bottom, IPaint paint) {
        mDelegate.drawRect(left, top, right, bottom, paint(paint));
    }

    @Override
    public void drawRect(RectF rect, IPaint paint) {
        mDelegate.drawRect(rect.left, rect.top, rect.right, rect.bottom, paint(paint));
    }

    @Override
    public void drawLine(float startX, float startY, float stopX, float stopY, IPaint paint) {
        mDelegate.drawLine(startX, startY, stopX, stopY, paint(paint));
    }

    @Override
    public void drawBitmap(IBitmap bitmap, float left, float top, IPaint paint) {
        // A non-Android bitmap is copied into a pool bitmap on every draw; an AndroidBitmap is
        // drawn directly.
        mDelegate.drawBitmap(AndroidBitmap.createAndroidBitmap(bitmap).getDelegate(), left, top, paint(paint));
    }

    @Override
    public void drawBitmap(IBitmap bitmap, Rect src, Rect dst, IPaint paint) {
        mDelegate.drawBitmap(AndroidBitmap.createAndroidBitmap(bitmap).getDelegate(), rect(src), rect(dst), paint(paint));
    }

    @Override
    public void drawBitmap(IBitmap bitmap, IMatrix matrix, IPaint paint) {
        mDelegate.drawBitmap(AndroidBitmap.createAndroidBitmap(bitmap).getDelegate(), AndroidMatrix.unwrap(matrix), paint(paint));
    }

    @Override
    public void drawText(String text, float x, float y, IPaint paint) {
        // Read on each call, so a renderer set later applies to the next text drawn.
        TextRenderer renderer = AndroidGraphics.getInstance().getTextRenderer();
        if (renderer != null) {
            renderer.drawText(mDelegate, text, x, y, paint(paint));
        } else {
            mDelegate.drawText(text, x, y, paint(paint));
        }
    }
}
