/*
 * Forwards progress, interruption and the interrupted state of a sub operation to a parent
 * callback. With a null parent every call does nothing and isInterrupted is false.
 */
package de.brilaro.core.lang;

/**
 * Maps the progress 0..1 of a sub operation onto the interval [from, to] of a parent callback.
 */
public final class ComposedProgress implements ProgressCallback<Float> {
    private final ProgressCallback<Float> mParent;
    private final float mFrom;
    private final float mTo;

    private ComposedProgress(ProgressCallback<Float> parent, float from, float to) {
        mParent = parent;
        mFrom = from;
        mTo = to;
    }

    public static ProgressCallback<Float> interval(ProgressCallback<Float> parent, float from, float to) {
        return new ComposedProgress(parent, from, to);
    }

    @Override
    public void notifyProgress(Float progress) {
        if (mParent != null && progress != null) {
            // Linear map: from 0.5, to 1.0 and progress 0.4 give 0.5 + 0.5 * 0.4 = 0.7.
            mParent.notifyProgress(mFrom + (mTo - mFrom) * progress);
        }
    }

    @Override
    public void interrupt() {
        if (mParent != null) {
            mParent.interrupt();
        }
    }

    @Override
    public boolean isInterrupted() {
        return mParent != null && mParent.isInterrupted();
    }
}
