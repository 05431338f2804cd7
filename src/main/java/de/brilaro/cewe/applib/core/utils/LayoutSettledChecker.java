package de.brilaro.cewe.applib.core.utils;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Utility class to determine if a View has settled into a stable position. The view is recognized
 * as stable, if {@code settlednessMinimum * checkInterval} milliseconds have passed without any
 * movements.
 */
public class LayoutSettledChecker
{
    protected WeakReference<View> hostView;

    protected int settlednessCounter = 0;
    protected int settlednessMinimum = 5;
    protected int checkInterval = 50; // in ms

    protected boolean settled;

    /**
     * The starting corners are all Integer.MIN_VALUE, so the first real rect never equals them and
     * the first check always counts as a movement.
     */
    protected Rect trashRect =
            new Rect(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
    protected boolean attached;

    private final Handler checkHandler = new Handler(Looper.getMainLooper());
    private final Runnable checkRunnable = this::checkLayoutState;

    /**
     * @param checkInterval an Interval in millis to check if the view has settled.
     * @param hostView a view to check if it is settled.
     */
    public LayoutSettledChecker(int checkInterval, View hostView)
    {
        this.checkInterval = checkInterval;
        this.hostView = new WeakReference<>(hostView);
    }

    /**
     * @param hostView a view to check if it is settled.
     */
    public LayoutSettledChecker(View hostView)
    {
        this.hostView = new WeakReference<>(hostView);
    }

    /**
     * Notifies the {@code LayoutSettledChecker}, that the view is attached and should be checked.
     */
    public void onAttachedToWindow()
    {
        attached = true;

        checkHandler.removeCallbacks(checkRunnable);
        checkLayoutState();
    }

    /**
     * Notifies the {@code LayoutSettledChecker}, that the view is detached and no longer needs
     * to be checked.
     */
    public void onDetachedFromWindow()
    {
        attached = false;

        checkLayoutState();
    }

    /**
     * True, if the view has settled.
     */
    public boolean isCurrentlySettled()
    {
        return settled;
    }

    /**
     * True, if the view is currently attached to the view hierarchy.
     */
    public boolean isViewAttached()
    {
        return attached;
    }

    /**
     * Check if the view has settled. The current global visible rect of the view is compared with
     * the one of the previous check. If it is non-empty and unchanged, the counter is increased,
     * else the counter is reset. If the counter reaches the minimal settledness, the view is
     * recognized as stable. The checks only run while {@link #runLayoutStateCheck()} returns
     * {@code true} and are repeated every {@code checkInterval} ms while the view is attached.
     */
    protected void checkLayoutState()
    {
        // Once detached, the polling loop ends here without reposting, and a settled view is
        // reported as unsettled once.
        if (!attached)
        {
            if (settled)
            {
                settled = false;
                onLayoutStateChanged(false);
            }
            return;
        }
        if (runLayoutStateCheck())
        {
           View host = hostView.get();
            if (host == null)
            {
                // If the view was garbage collected, no further check is posted and polling stops
                // for good.
                return;
            }
            // A new Rect is allocated each time so the previous one survives for the comparison.
            Rect prevTrashRect = trashRect;
            trashRect = new Rect();
            host.getGlobalVisibleRect(trashRect);
            // An empty visible rect, such as a view that is off screen or not yet laid out, never
            // counts as unchanged, so it can never settle.
            boolean unchanged = !trashRect.isEmpty() && trashRect.equals(prevTrashRect);
            if (!unchanged)
            {
                settlednessCounter = 0;
                if (settled)
                {
                    settled = false;
                    onLayoutStateChanged(false);
                }
            } else
            {
                settlednessCounter++;
                if (settlednessCounter >= settlednessMinimum)
                {
                    // The counter restarts, but settled stays true, so the callback fires only on
                    // real transitions. With the defaults, 5 × 50 ms gives 250 ms without movement
                    // before onLayoutStateChanged(true).
                    settlednessCounter = 0;
                    if (!settled)
                    {
                        settled = true;
                        onLayoutStateChanged(true);
                    }
                }
            }
        }

        // The next check is posted even when runLayoutStateCheck() returns false, so polling
        // continues while the view is attached and can resume later.
        checkHandler.postDelayed(checkRunnable, checkInterval);
    }

    /**
     * Callback for view going from stable to unstable and vice versa.
     *
     * @param layoutSettled {@code true} if the view has settled.
     */
    protected void onLayoutStateChanged(boolean layoutSettled)
    {
        // override in extending classes
    }

    /**
     * Check if the layout settledness check should really be run.
     *
     * @return a check that should return {@code true} if the checks should be run.
     */
    protected boolean runLayoutStateCheck()
    {
        return true;
    }
}
