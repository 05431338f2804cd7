/*
 * Mutable pair of int coordinates, compared by value.
 */
package de.brilaro.core.math;

/**
 * A 2D vector of ints.
 */
public class Vec2i {
    public int x;
    public int y;

    public Vec2i(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec2i && ((Vec2i) o).x == x && ((Vec2i) o).y == y;
    }

    @Override
    public int hashCode() {
        // (1, 2) hashes to 1 * 31 + 2 = 33.
        return x * 31 + y;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
