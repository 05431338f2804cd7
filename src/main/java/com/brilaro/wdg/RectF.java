/*
 * A mutable float rectangle with public edges; the constructors and set overloads all end in
 * set(float, float, float, float), and offset, inset, scale and intersect change the edges in
 * place. It is empty when right is not past left or bottom is not past top.
 */
package com.brilaro.wdg;

/**
 * A rectangle of float coordinates, left/top inclusive, as android.graphics.RectF.
 */
public class RectF {
    public float left;
    public float top;
    public float right;
    public float bottom;

    public RectF() {
    }

    public RectF(float left, float top, float right, float bottom) {
        set(left, top, right, bottom);
    }

    public RectF(RectF r) {
        set(r.left, r.top, r.right, r.bottom);
    }

    public void set(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public void set(RectF r) {
        set(r.left, r.top, r.right, r.bottom);
    }

    public final float width() {
        return right - left;
    }

    public final float height() {
        return bottom - top;
    }

    public final float centerX() {
        return (left + right) * 0.5f;
    }

    public final float centerY() {
        return (top + bottom) * 0.5f;
    }

    public final boolean isEmpty() {
        // Zero-width and inverted rectangles both count as empty; e.g. (5, 0, 5, 10) is empty.
        return left >= right || top >= bottom;
    }

    public void offset(float dx, float dy) {
        left += dx;
        top += dy;
        right += dx;
        bottom += dy;
    }

    public void offsetTo(float newLeft, float newTop) {
        // Right and bottom must move first, because the shift needs the old left and top; e.g.
        // left 10, right 30, newLeft 0 gives right 20.
        right += newLeft - left;
        bottom += newTop - top;
        left = newLeft;
        top = newTop;
    }

    /**
     * Moves each side inward by dx and dy (outward when negative).
     */
    public void inset(float dx, float dy) {
        left += dx;
        top += dy;
        right -= dx;
        bottom -= dy;
    }

    /**
     * Multiplies each coordinate by the factor.
     */
    public void scale(float s) {
        // Scales about the origin, not the centre: (10, 10, 20, 20) times 2 becomes (20, 20, 40,
        // 40).
        left *= s;
        top *= s;
        right *= s;
        bottom *= s;
    }

    /**
     * Whether the two rectangles overlap (touching edges do not).
     */
    public static boolean intersects(RectF a, RectF b) {
        // Strict comparisons mean rectangles that only share an edge, such as a right of 10
        // against a left of 10, do not overlap.
        return a.left < b.right && b.left < a.right && a.top < b.bottom && b.top < a.bottom;
    }

    /**
     * If the rectangles overlap, this one becomes their intersection and true is returned; else it
     * stays as it is.
     */
    public boolean intersect(RectF r) {
        if (!intersects(this, r)) {
            return false;
        }
        // The overlap is known at this point, so the larger near edges and the smaller far edges
        // form a non-empty result.
        left = Math.max(left, r.left);
        top = Math.max(top, r.top);
        right = Math.min(right, r.right);
        bottom = Math.min(bottom, r.bottom);
        return true;
    }

    public boolean contains(float x, float y) {
        // The first two checks reject empty rectangles; right and bottom are excluded, so (0, 0,
        // 10, 10) contains (0, 0) but not (10, 5).
        return left < right && top < bottom && x >= left && x < right && y >= top && y < bottom;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RectF)) {
            return false;
        }
        RectF r = (RectF) o;
        return left == r.left && top == r.top && right == r.right && bottom == r.bottom;
    }

    @Override
    public int hashCode() {
        int h = Float.floatToIntBits(left);
        h = 31 * h + Float.floatToIntBits(top);
        h = 31 * h + Float.floatToIntBits(right);
        return 31 * h + Float.floatToIntBits(bottom);
    }

    @Override
    public String toString() {
        return "RectF(" + left + ", " + top + ", " + right + ", " + bottom + ")";
    }
}
