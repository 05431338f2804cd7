/*
 * An immutable width and height compared by value, so it works as a hash key; toString gives text
 * such as 400x200.
 */
package com.brilaro.wdg;

/**
 * A width and a height in pixels.
 */
public class Dimension {
    public final int width;
    public final int height;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Dimension)) {
            return false;
        }
        Dimension d = (Dimension) o;
        return d.width == width && d.height == height;
    }

    @Override
    public int hashCode() {
        // Folds both sides with factor 31; e.g. 2x3 gives 65 while 3x2 gives 95, so swapped sizes
        // usually hash apart.
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
