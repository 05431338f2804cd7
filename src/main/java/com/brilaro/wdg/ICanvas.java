/*
 * Drawing calls into a bitmap: translate, scale, rotate and setMatrix change where later draws
 * land, clips limit them, and save/restore bracket such changes so they can be undone together.
 */
package com.brilaro.wdg;

/**
 * Draws into an {@link IBitmap}; the calls follow android.graphics.Canvas.
 */
public interface ICanvas extends IWDGObject {

    /**
     * As in Android, it returns the depth that restore goes back from; each save should be matched
     * by one restore.
     */
    int save();

    void restore();

    void translate(float dx, float dy);

    void scale(float sx, float sy);

    void scale(float sx, float sy, float px, float py);

    void rotate(float degrees);

    void rotate(float degrees, float px, float py);

    IMatrix getMatrix();

    void setMatrix(IMatrix matrix);

    /**
     * As in Android, it returns whether the clip that results still has any area.
     */
    boolean clipRect(float left, float top, float right, float bottom);

    boolean clipRect(RectF rect);

    boolean clipRect(RectF rect, IRegion.Op op);

    boolean clipRect(float left, float top, float right, float bottom, IRegion.Op op);

    void drawColor(int color);

    void drawRect(float left, float top, float right, float bottom, IPaint paint);

    void drawRect(RectF rect, IPaint paint);

    void drawLine(float startX, float startY, float stopX, float stopY, IPaint paint);

    void drawBitmap(IBitmap bitmap, float left, float top, IPaint paint);

    void drawBitmap(IBitmap bitmap, Rect src, Rect dst, IPaint paint);

    void drawBitmap(IBitmap bitmap, IMatrix matrix, IPaint paint);

    void drawText(String text, float x, float y, IPaint paint);
}
