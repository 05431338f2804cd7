/*
 * Mutable 2D float vector with public fields; its arithmetic leaves the receiver unchanged and
 * returns a new vector.
 */
package de.brilaro.core.math;

/**
 * A 2D vector of floats; the operations return new vectors.
 */
public class Vec2f implements Cloneable {
    public float x;
    public float y;

    public Vec2f() {
    }

    public Vec2f(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public Vec2f add(Vec2f o) {
        return new Vec2f(x + o.x, y + o.y);
    }

    public Vec2f sub(Vec2f o) {
        return new Vec2f(x - o.x, y - o.y);
    }

    public Vec2f mul(float f) {
        return new Vec2f(x * f, y * f);
    }

    public float length() {
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * The vector of length 1 in the same direction; the zero vector stays zero.
     */
    public Vec2f normalize() {
        float l = length();
        // A zero length would divide to NaN, so it returns (0, 0); (3, 4) has length 5 and becomes
        // (0.6, 0.8).
        return l == 0 ? new Vec2f() : new Vec2f(x / l, y / l);
    }

    @Override
    public Vec2f clone() {
        // Builds a new instance rather than calling super.clone, so no CloneNotSupportedException
        // can arise.
        return new Vec2f(x, y);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec2f && ((Vec2f) o).x == x && ((Vec2f) o).y == y;
    }

    @Override
    public int hashCode() {
        // x == 0 holds for both 0f and -0f, so both hash to 0, matching equals, where 0f == -0f.
        return (x == 0 ? 0 : Float.floatToIntBits(x)) * 31 + (y == 0 ? 0 : Float.floatToIntBits(y));
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
