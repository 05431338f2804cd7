package de.brilaro.cewe.applib.core.drawables;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

public class FixedCircularProgressDrawable extends CircularProgressDrawable {
    /**
     * True while an animation was requested or interrupted but held back because alpha is zero.
     */
    private boolean mIsPaused = false;

    public FixedCircularProgressDrawable(@NonNull Context context) {
        super(context);
        setStyle(CircularProgressDrawable.DEFAULT);
    }

    /**
     * Drawable gets started but since the alpha is zero,
     * it is not visible. So instead of starting and running whilst invisible, it gets paused as long as the
     * alpha is zero.
     */
    @Override
    public void start() {
        // A start while invisible only marks the animation as paused, so setAlpha can start it
        // later.
        if(getAlpha() == 0) {
            startPaused();
        } else {
            super.start();
        }
    }


    private void startPaused() {
        mIsPaused = true;
    }

    @Override
    public void stop() {
        super.stop();
        mIsPaused = false;
    }

    private boolean pauseAnimation() {
        if(isRunning()) {
            stop();
            // Set after stop(), because stop() clears the flag.
            mIsPaused = true;
            return true;
        }

        return false;
    }

    private boolean resumeAnimation() {
        if(!isRunning() && mIsPaused) {
            start();
            // Cleared after start(). When alpha is non-zero, start() runs the real animation.
            mIsPaused = false;
            return true;
        }

        return false;
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha is applied first so that start() sees the new value.
        super.setAlpha(alpha);

        // Check if pause or resume is necessary...
        if(alpha == 0) pauseAnimation();
        else resumeAnimation();
    }
}
