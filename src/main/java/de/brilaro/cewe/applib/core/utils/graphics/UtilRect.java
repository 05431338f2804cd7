package de.brilaro.cewe.applib.core.utils.graphics;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import de.brilaro.cewe.wdyppm.v1.Rect;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.math.UtilMath;

import java.util.ArrayList;
import java.util.List;

import std.Function;

public class UtilRect {
    public static RectF asRectF(com.brilaro.wdg.RectF r) {
        return new RectF(r.left, r.top, r.right, r.bottom);
    }

    public static com.brilaro.wdg.RectF asAndroidRectF(RectF r) {
        return new com.brilaro.wdg.RectF(r.left, r.top, r.right, r.bottom);
    }

    public static RectF asRectF(Rect r) {
        return new RectF(r.getLeft(), r.getTop(), r.getRight(), r.getBottom());
    }

    /**
     * Calculates the points for a polygon described by a given {@link RectF}
     */
    public static float[] asPointsF(RectF r) {
        // Corners are stored as x,y pairs in the order top-left, top-right, bottom-right,
        // bottom-left, e.g. (0,0,10,0,10,5,0,5) for a 10x5 rectangle at the origin.
        float[] points = new float[8];
        points[0] = points[6] = r.left;
        points[1] = points[3] = r.top;
        points[2] = points[4] = r.right;
        points[5] = points[7] = r.bottom;

        return points;
    }

    /**
     * Calculates the bounding rectangle of a polygon.
     */
    public static RectF boundingBoxOf(float[] points) {
        // Starts inverted at the float extremes so the first point always replaces each edge. An
        // empty array returns this inverted rectangle unchanged.
        RectF rect = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);

        // Even indices hold x values and odd indices hold y values, matching asPointsF.
        for (int i = 0; i < points.length; i += 2) {
            if (points[i] < rect.left) {
                rect.left = points[i];
            }
            if (points[i] > rect.right) {
                rect.right = points[i];
            }
        }

        for (int i = 1; i < points.length; i += 2) {
            if (points[i] < rect.top) {
                rect.top = points[i];
            }
            if (points[i] > rect.bottom) {
                rect.bottom = points[i];
            }
        }

        return rect;
    }

    /**
     * Expands the rectangle by some padding (e.g. for convenience calculations).
     */
    public static void addPadding(RectF rect, float left, float top, float right, float bottom) {
        rect.left -= left;
        rect.top -= top;
        rect.right += right;
        rect.bottom += bottom;
    }

    /**
     * Expands the rectangle by some padding (e.g. for convenience calculations).
     */
    public static void addPadding(RectF rect, float padding) {
        addPadding(rect, padding, padding, padding, padding);
    }

    public static void fitInsideCenterInParent(RectF child, RectF parent) {
        // w and h below are half the scaled size, so the child keeps its aspect ratio and is
        // centred on the parent's centre.
        float scale = UtilMath.fitInside(child.width(), child.height(), parent.width(), parent.height());

        float centerX = parent.centerX();
        float centerY = parent.centerY();

        float w = child.width() * scale / 2f;
        float h = child.height() * scale / 2f;

        child.set(centerX - w, centerY - h, centerX + w, centerY + h);
    }

    public static void centerInParent(RectF child, RectF parent) {
        // Only moves the child; its width and height stay the same.
        child.offsetTo(parent.centerX() - child.width() / 2f, parent.centerY() - child.height() / 2f);
    }

    /**
     * Calculates the horizontal edge slices of the space between an outer and an inner rectangle.
     *
     * @param rect Outer rectangle
     * @param incision Inner rectangle
     * @return List of four rectangles: the slice above the inner rectangle, the slices left and right of it,
     * and the slice below it.
     */
    public static List<RectF> getDiffSliceRectsHorizontal(RectF rect, RectF incision) {
        List<RectF> diffs = new ArrayList<>();

        // The top and bottom slices span the full outer width, and the side slices only the
        // incision's height. An incision reaching past the outer edge yields slices with negative
        // size.
        diffs.add(new RectF(rect.left, rect.top, rect.right, incision.top));
        diffs.add(new RectF(rect.left, incision.top, incision.left, incision.bottom));
        diffs.add(new RectF(incision.right, incision.top, rect.right, incision.bottom));
        diffs.add(new RectF(rect.left, incision.bottom, rect.right, rect.bottom));

        return diffs;
    }

    /**
     * Calculates the vertical edge slices of the space between an outer and an inner rectangle.
     *
     * @param rect Outer rectangle
     * @param incision Inner rectangle
     * @return List of four rectangles: the slice left of the inner rectangle, the slices above and below it,
     * and the slice right of it.
     */
    public static List<RectF> getDiffSliceRectsVertical(RectF rect, RectF incision) {
        List<RectF> diffs = new ArrayList<>();

        // The left and right slices span the full outer height, and the top and bottom slices only
        // the incision's width.
        diffs.add(new RectF(rect.left, rect.top, incision.left, rect.bottom));
        diffs.add(new RectF(incision.left, rect.top, incision.right, incision.top));
        diffs.add(new RectF(incision.left, incision.bottom, incision.right, rect.bottom));
        diffs.add(new RectF(incision.right, rect.top, rect.right, rect.bottom));

        return diffs;
    }

    /**
     * Calculates the outer edge slices of the space between an outer and an inner rectangle.
     *
     * @param rect Outer rectangle
     * @param incision Inner rectangle
     * @return List of eight rectangles: the horizontal slices followed by the vertical slices.
     */
    public static List<RectF> getOuterRectsOfPolygonDifference(RectF rect, RectF incision) {
        List<RectF> diffs = new ArrayList<>();

        // The order is fixed (horizontal slices at 0-3, vertical slices at 4-7). getBestFitRect
        // pairs two such lists by index.
        diffs.addAll(getDiffSliceRectsHorizontal(rect, incision));
        diffs.addAll(getDiffSliceRectsVertical(rect, incision));

        return diffs;
    }

    public static RectF getMaxRect(List<RectF> rects, Function<Float, RectF> func) {
        // The first rectangle is always taken, even if its score is zero or negative. Ties keep
        // the earlier one, and an empty list returns null.
        float max = 0f;
        RectF bestRect = null;

        for (RectF r : rects) {
            float v = func.apply(r);
            if (bestRect == null || v > max) {
                bestRect = r;
                max = v;
            }
        }

        return bestRect;
    }

    /**
     * @param child RectF to check for
     * @param cw child's width
     * @param ch child's height
     * @return true if RectF is at least as wide and as high as the given width and height
     */
    public static boolean containsDim(RectF child, float cw, float ch) {
        return cw <= child.width() && ch <= child.height();
    }

    /**
     * Scales a child to the minWidth and minHeight while inscribing in the parent. <br/>
     * <br/>
     * The aspect ratio may change as well.
     *
     * @param child RectF
     * @param parent RectF
     * @param minWidth minWidth
     * @param minHeight minHeight
     */
    public static void growInParent(RectF child, RectF parent, float minWidth, float minHeight) {
        // Each side moves by its free gap to the parent, times the missing fraction of the
        // parent's free width. The parent must be wider than the child here, since equal widths
        // give a zero divisor.
        if (child.width() < minWidth) {
            float left = child.left - parent.left;
            float right = parent.right - child.right;
            float scale = (minWidth - child.width()) / (parent.width() - child.width());
            child.left -= left * scale;
            child.right += right * scale;
        }

        if (child.height() < minHeight) {
            float top = child.top - parent.top;
            float bottom = parent.bottom - child.bottom;
            float scale = (minHeight - child.height()) / (parent.height() - child.height());
            child.top -= top * scale;
            child.bottom += bottom * scale;
        }
    }

    /**
     * Calculates the best fitting rectangle in parent given primary/alternate constraints and a incision rectangle
     *
     * @param width width of the rectangle
     * @param height height of the rectangle
     * @param parent parent rectangle to scan for best fitting rectangle
     * @param parentAlt if no fitting rectangle exists in parent, use parentAlt (e.g. a bigger rectangle containing the first) to determine a best fitting rectangle
     * @param incision where the rectangle should not be placed
     * @return A rectangle fitting the given constraints by best; otherwise null if not available.
     */
    public static RectF getBestFitRect(float width, float height, RectF parent, RectF parentAlt, RectF incision) {
        // Candidate slots are the eight slices around the incision, kept only if the requested
        // size fits inside.
        final List<RectF> childConstraints = UtilRect.getOuterRectsOfPolygonDifference(parent, incision);
        List<RectF> children = Collections.filter(childConstraints, cc -> UtilRect.containsDim(cc, width, height));

        if (children.isEmpty()) {
            List<RectF> extendedConstraints = UtilRect.getOuterRectsOfPolygonDifference(parentAlt, incision);

            for (int i = 0; i < extendedConstraints.size(); i++) {
                // Index i refers to the same side in both lists, so the slice in parent is grown
                // within its larger counterpart in parentAlt.
                RectF cc = childConstraints.get(i);
                RectF cca = extendedConstraints.get(i);

                if (UtilRect.containsDim(cca, width, height)) {
                    RectF buffer = new RectF(cc);
                    UtilRect.growInParent(buffer, cca, width, height);
                    children.add(buffer);
                }
            }
        }


        // Scores by the area that lies inside parent, so grown rectangles spilling into parentAlt
        // rank lower. Returns null if no candidate exists.
        return UtilRect.getMaxRect(children, (r) -> {
            RectF intersection = new RectF();
            intersection.setIntersect(r, parent);
            return intersection.width() * intersection.height();
        });
    }

    public static Path getTransformedRect(RectF rect, Matrix matrix) {
        // A Path is returned instead of a RectF because a rotating or skewing matrix makes the
        // rectangle a non-axis-aligned quad.
        Path path = new Path();
        path.addRect(rect, Path.Direction.CW);
        path.transform(matrix);

        return path;
    }
}
