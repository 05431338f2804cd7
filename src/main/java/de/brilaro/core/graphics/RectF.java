/*
 * Mutable rectangle of four float edges with value equality over all four.
 */
package de.brilaro.core.graphics;

/**
 * A rectangle of float coordinates.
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
        // A null source leaves all four edges at 0.
        if (r != null) {
            set(r.left, r.top, r.right, r.bottom);
        }
    }

    public void set(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public float width() {
        // Not made absolute: a right edge left of the left edge gives a negative width.
        return right - left;
    }

    public float height() {
        return bottom - top;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RectF)) {
            return false;
        }
        RectF r = (RectF) o;
        // Exact float comparison; an instance of a subclass with the same edges also counts as
        // equal.
        return r.left == left && r.top == top && r.right == right && r.bottom == bottom;
    }

    @Override
    public int hashCode() {
        // Hashes the four edges in the order left, top, right, bottom.
        return java.util.Arrays.hashCode(new float[]{left, top, right, bottom});
    }

    @Override
    public String toString() {
        return "RectF(" + left + ", " + top + ", " + right + ", " + bottom + ")";
    }
}
