/*
 * Acts as a horizontal pager that first hands each gesture to the visible child hit at
 * ACTION_DOWN, then takes it over once the finger travels past a threshold along the compared
 * axis. On takeover the current event is copied as an ACTION_DOWN and fed to the pager's own
 * onTouchEvent, which also receives every later event. Movement past the threshold on the other
 * axis marks the child as the cancel target; it keeps getting event copies while the pager handles
 * the events too. Gesture state is cleared when ACTION_UP or ACTION_CANCEL arrives.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views.pagerhor;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ViewPager2;
import de.brilaro.core.log.Log;

public class ViewPagerHor extends ViewPager2
{
    public enum PointComparisonMode
    {
        HORIZONTAL, // relative horizontale Differenz wird betrachtet. ViewPager.ontouch  wird getriggert
        VERTICAL,   // relative vertikale Differenz wird betrachtet
        BOTH,
        NONE,
    }

    /**
     * Chosen at ACTION_DOWN; becomes null once the pager has taken the gesture.
     */
    protected View             mChildDispatchTouchEvent;
    /**
     * Set at most once per gesture, when cross-axis movement passes the threshold; cleared at
     * gesture end.
     */
    protected View             mChildDispatchCancel;
    private PointF             mTouchDownPoint;
    /**
     * Threshold in pixels, 16 dp by default.
     */
    private int                mPointComparisonDistance;
    private PointComparisonMode mPointComparisonMode = PointComparisonMode.NONE;
    private boolean            mSwipeEnabled;
    private boolean            mDisallowIntercept;

    public ViewPagerHor(Context context)
    {
        super(context);
        mPointComparisonDistance = UIProperties.dipToPix(16);
        mSwipeEnabled = true;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept)
    {
        // Remembered so onInterceptTouchEvent can decline; dispatchTouchEvent clears it at gesture
        // end.
        mDisallowIntercept = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    public void enablePointComparison(boolean value)
    {
        // true selects BOTH, which measures straight-line distance and never sets a cancel target.
        mPointComparisonMode = value ? PointComparisonMode.BOTH : PointComparisonMode.NONE;
    }

    public void enableSpecificPointComparisonMode(PointComparisonMode pointComparisonMode)
    {
        mPointComparisonMode = pointComparisonMode;
    }

    public void setPointComparisonDistance(int value)
    {
        mPointComparisonDistance = value;
    }
    
    public void enableSwipe(boolean value)
    {
        mSwipeEnabled = value;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Intercepts only when interception is allowed, swipe is enabled and a hit child is
        // tracked.
        return !mDisallowIntercept && mSwipeEnabled && mChildDispatchTouchEvent != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if(!mSwipeEnabled)
        { 
            // With swipe disabled the pager consumes no touches itself.
            return false;
        }

        return super.onTouchEvent(ev);
    }

    protected View getHitChild(float x, float y)
    {
        Rect rect = new Rect();
        int childCount = getChildCount();
        for(int i = 0; i < childCount; i++)
        {
            View child = getChildAt(i);
            if(child.getVisibility() == View.VISIBLE)
            {
                child.getHitRect(rect);
                // view ist schon gescroll, daher wird aber bei den Childs die corrd nicht verändert, daher der scroll addiert
                if(rect.contains((int) x + getScrollX(), (int) y + getScrollY()))
                {
                    // Child hit rects are in content coordinates, so the scroll is added: scrollX
                    // 1080 and a touch at x 200 test the point 1280.
                    if(child instanceof ViewPager2)
                    {
                        ViewPager2 pager = (ViewPager2) child;
                        // nur ein Pager mit mehreren Seiten auf der ersten Seite wird zurückgegeben
                        if(pager.getAdapter().getCount() <= 1 || pager.getCurrentItem() >= 1)
                        {
                            // Nested pagers are returned only when they have several pages and
                            // show the first: a three-page pager on page 0 is returned, but on
                            // page 1 it is skipped and the search continues.
                            continue;
                        }
                    }
                    return child;
                }
            }
        }

        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        if(!mSwipeEnabled)
        { 
            // Disabled swipe falls back to the framework's normal dispatch.
            return super.dispatchTouchEvent(ev);
        }

        boolean result = false;
        boolean reset = false;
        MotionEvent original = ev;

        try
        {
            int action = ev.getAction();
            if(action == MotionEvent.ACTION_DOWN)
            {
                // Only ACTION_DOWN picks the child and records the start point.
                mChildDispatchTouchEvent = getHitChild(ev.getX(), ev.getY());
                mTouchDownPoint = new PointF(ev.getX(), ev.getY());
            }
            else if(mPointComparisonMode != PointComparisonMode.NONE && mTouchDownPoint != null)
            {
                double distanceX = 0;
                double distanceY = 0;
                // HORIZONTAL measures takeover along x and cancel along y, and VERTICAL swaps the
                // two. Other modes use straight-line distance for takeover and leave the cross
                // distance at 0.
                switch(mPointComparisonMode)
                {
                    case HORIZONTAL:
                        distanceX = Math.abs(mTouchDownPoint.x - ev.getX());
                        distanceY = Math.abs(mTouchDownPoint.y - ev.getY());
                        break;
                    case VERTICAL:
                        distanceX = Math.abs(mTouchDownPoint.y - ev.getY());
                        distanceY = Math.abs(mTouchDownPoint.x - ev.getX());
                        break;
                    default:
                        distanceX = Math.sqrt(Math.pow(mTouchDownPoint.x - ev.getX(), 2) + Math.pow(mTouchDownPoint.y - ev.getY(), 2));
                        break;
                }

                if(distanceY > mPointComparisonDistance && mChildDispatchCancel == null)
                {
                    mChildDispatchCancel = mChildDispatchTouchEvent;
                }

                if(distanceX > mPointComparisonDistance)
                {
                    if(mChildDispatchTouchEvent != null)
                    {
                        // The copy restarts the gesture for the pager's onTouchEvent. Later moves
                        // stay past the threshold, but the child is already null, so no more
                        // copies are made; the copy is recycled in finally.
                        ev = MotionEvent.obtainNoHistory(ev);
                        ev.setAction(MotionEvent.ACTION_DOWN);
                    }
                    mChildDispatchTouchEvent = null;
                }
            }

            reset = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;

            if(mChildDispatchCancel != null)
            {
                // The cancel target receives a copy of every event, shifted into its coordinates
                // and recycled right after.
                MotionEvent cancel = MotionEvent.obtain(ev);
                float offsetX = getScrollX() - mChildDispatchCancel.getLeft();
                float offsetY = getScrollY() - mChildDispatchCancel.getTop();
                cancel.offsetLocation(offsetX, offsetY);
                mChildDispatchCancel.dispatchTouchEvent(cancel);
                cancel.offsetLocation(-offsetX, -offsetY);
                cancel.recycle();
            }

            boolean handled = false;
            // The cancel target is excluded here, so its events never count as handled and the
            // pager processes them as well.
            if(mChildDispatchTouchEvent != null && mChildDispatchTouchEvent != mChildDispatchCancel)
            {
                // Converts to child coordinates: scrollX 1080, child left 1080 and event x 200
                // give 200; the offset is undone afterwards so the pager sees its own coordinates.
                float offsetX = getScrollX() - mChildDispatchTouchEvent.getLeft();
                float offsetY = getScrollY() - mChildDispatchTouchEvent.getTop();
                ev.offsetLocation(offsetX, offsetY);
                handled = mChildDispatchTouchEvent.dispatchTouchEvent(ev);
                ev.offsetLocation(-offsetX, -offsetY);
            }

            if(!handled)
            {
                try
                {
                    // Exceptions from the pager's own handling are logged, and the event is
                    // reported as unhandled.
                    result = onTouchEvent(ev);
                }
                catch(Throwable t)
                {
                    Log.e(getClass(), "Android Bug: " + t.getMessage());
                }
            }
            else
            {
                result = true;
            }
        }
        finally
        {
            // Gesture state resets only on UP or CANCEL; the hit child is replaced at the next
            // ACTION_DOWN.
            if(reset)
            {
                mDisallowIntercept = false;
                mTouchDownPoint = null;
                mChildDispatchCancel = null;
            }
            if(ev != original)
            {
                ev.recycle();
            }
        }

        return result;
    }

}
