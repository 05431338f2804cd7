package de.brilaro.grendel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

import java.util.ArrayDeque;

/**
 * A TextureView whose scene is changed only between frames: jobs posted from any thread wait until
 * the renderer runs them before it draws the next frame.
 */
public class ExtendedTextureView extends TextureView {
    private final ArrayDeque<Runnable> mJobs = new ArrayDeque<>();
    private Runnable mCallback;

    public ExtendedTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void postJob(Runnable job) {
        synchronized (mJobs) {
            mJobs.add(job);
        }
    }

    /**
     * Runs the jobs posted so far, in order; the renderer calls it before each frame.
     */
    public void runJobs() {
        while (true) {
            Runnable job;
            synchronized (mJobs) {
                job = mJobs.poll();
            }
            if (job == null) {
                return;
            }
            job.run();
        }
    }

    /**
     * The frame's work, run by the renderer after the jobs.
     */
    public Runnable getCallback() {
        return mCallback;
    }

    public void setCallback(Runnable callback) {
        mCallback = callback;
    }
}
