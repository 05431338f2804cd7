/*
 * A mutable integer rectangle with public edges; width and height are plain differences, so an
 * inverted rectangle gives negative sizes, and asRectF carries the same edges over as floats.
 */
package com.brilaro.wdg;

/**
 * A rectangle of int coordinates, left/top inclusive, as android.graphics.Rect.
 */
public class Rect {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Rect() {
    }

    public Rect(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public final int width() {
        return right - left;
    }

    public final int height() {
        return bottom - top;
    }

    public RectF asRectF() {
        return new RectF(left, top, right, bottom);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Rect)) {
            return false;
        }
        Rect r = (Rect) o;
        return left == r.left && top == r.top && right == r.right && bottom == r.bottom;
    }

    @Override
    public int hashCode() {
        // Folds the edges in left, top, right, bottom order with factor 31; e.g. (0, 0, 1, 1)
        // gives ((0 * 31 + 0) * 31 + 1) * 31 + 1 = 32.
        return ((left * 31 + top) * 31 + right) * 31 + bottom;
    }

    @Override
    public String toString() {
        return "Rect(" + left + ", " + top + ", " + right + ", " + bottom + ")";
    }
}
