package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.scrollstuff;

/**
 * Positions a scrolled content settles at after a fling. The provider names the nearest line for
 * a scroll position and velocity (velocity &gt; 0: scrolling downwards), and how far the line
 * reaches: index 0 when the line lies below the position, index 1 when it lies above.
 */
public class SnapLines {

    public interface SnapLineProvider {
        int getNearestSnapLinePosition(int scrollPos, int velocity);

        /**
         * The farthest a fling may be pulled to the line.
         */
        void getNearestSnapLineGravity(int scrollPos, int velocity, int[] yDeltas);

        /**
         * The distances from the line within which the content snaps to it.
         */
        void getNearestSnapLineRanges(int scrollPos, int velocity, int[] yRanges);
    }

    private final SnapLineProvider mProvider;

    public SnapLines(SnapLineProvider provider) {
        mProvider = provider;
    }

    /**
     * @return the line to settle at, or scrollPos if no line is in reach
     */
    public int getSnapPosition(int scrollPos, int velocity) {
        int line = mProvider.getNearestSnapLinePosition(scrollPos, velocity);
        int[] ranges = new int[2];
        int[] gravity = new int[2];
        mProvider.getNearestSnapLineRanges(scrollPos, velocity, ranges);
        mProvider.getNearestSnapLineGravity(scrollPos, velocity, gravity);
        int distance = line - scrollPos;
        int side = distance >= 0 ? 0 : 1;
        int reach = Math.min(ranges[side], gravity[side]);
        if (Math.abs(distance) <= reach) {
            return line;
        }
        return scrollPos;
    }
}
