package de.brilaro.core.math;

public final class UtilMath {
    private UtilMath() {
    }

    /**
     * The scale that fits width x height inside maxWidth x maxHeight keeping the aspect ratio.
     */
    public static double fitInside(double width, double height, double maxWidth, double maxHeight) {
        return Math.min(maxWidth / width, maxHeight / height);
    }

    public static float fitInside(float width, float height, float maxWidth, float maxHeight) {
        return (float) fitInside((double) width, height, maxWidth, maxHeight);
    }

    public static float fitInside(int width, int height, int maxWidth, int maxHeight) {
        return (float) fitInside((double) width, height, maxWidth, maxHeight);
    }

    /**
     * The scale that makes width x height cover minWidth x minHeight keeping the aspect ratio.
     */
    public static double fitOutside(double width, double height, double minWidth, double minHeight) {
        return Math.max(minWidth / width, minHeight / height);
    }

    public static float fitOutside(float width, float height, float minWidth, float minHeight) {
        return (float) fitOutside((double) width, height, minWidth, minHeight);
    }

    public static float fitOutside(int width, int height, int minWidth, int minHeight) {
        return (float) fitOutside((double) width, height, minWidth, minHeight);
    }

    /**
     * True if two convex quads, each given as four corners x0,y0,..,x3,y3 in order, overlap
     * (separating axis test; touching edges count as colliding).
     */
    public static boolean areRectsColliding(float[] a, float[] b) {
        return !hasSeparatingAxis(a, b) && !hasSeparatingAxis(b, a);
    }

    private static boolean hasSeparatingAxis(float[] p, float[] q) {
        int n = p.length / 2;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            float nx = -(p[2 * j + 1] - p[2 * i + 1]);
            float ny = p[2 * j] - p[2 * i];
            float minP = Float.MAX_VALUE, maxP = -Float.MAX_VALUE, minQ = Float.MAX_VALUE, maxQ = -Float.MAX_VALUE;
            for (int k = 0; k < n; k++) {
                float d = p[2 * k] * nx + p[2 * k + 1] * ny;
                minP = Math.min(minP, d);
                maxP = Math.max(maxP, d);
            }
            for (int k = 0; k < q.length / 2; k++) {
                float d = q[2 * k] * nx + q[2 * k + 1] * ny;
                minQ = Math.min(minQ, d);
                maxQ = Math.max(maxQ, d);
            }
            if (maxP < minQ || maxQ < minP) {
                return true;
            }
        }
        return false;
    }
}
