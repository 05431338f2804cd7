package de.brilaro.cewe.applib.print.ui.task.c_editprints.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FlingAnimation;
import androidx.dynamicanimation.animation.FloatPropertyCompat;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ViewPager2;

public class UtilPageNavigation {

    /**
     * Sets a touch listener on the target view that detects horizontal swipes and flings
     *
     * @param ctx       Context for the gesture detector
     * @param target    The View for which the listener is active
     * @param onSwipe   Optional SwipeListener, told about the number of swiped pages
     */
    public static void setHorizontalSwipeListener(Context ctx, final View target, final OnSwipeListener onSwipe) {

        GestureDetectorCompat mDetector = new GestureDetectorCompat(ctx, new GestureDetector.SimpleOnGestureListener() {

            static final float SWIPE_DIP_PER_PAGE = 20f;

            private FlingAnimation mFlingAnimation;
            private float SWIPE_PIX_PER_PAGE = (float) UIProperties.dipToPix(SWIPE_DIP_PER_PAGE);
            private float mDxSum = 0;
            private float mDySum = 0;


            // Only a mostly horizontal drag counts. Whole pages are reported once the sum reaches
            // one page width, and the leftover part of a page is kept for the next call. Example:
            // with 60 px per page, a sum of 130 reports 2 pages and keeps 10.
            private boolean handleSwipe() {
                if (Math.abs(mDxSum) > Math.abs(mDySum)) {
                    if (Math.abs(mDxSum) >= SWIPE_PIX_PER_PAGE) {
                        if (onSwipe != null) {
                            float pages = mDxSum;
                            // The remainder keeps its sign, so a sum of -130 reports -2 pages and
                            // keeps -10.
                            mDxSum = pages % SWIPE_PIX_PER_PAGE;
                            mDySum = 0;

                            pages /= SWIPE_PIX_PER_PAGE;
                            onSwipe.onSwipe((int) pages);

                            return true;
                        }
                    }
                }
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent start, MotionEvent end, float distX, float distY) {
                // GestureDetector reports distance as previous minus current position, so a drag
                // from left to right adds negative values. That gives the negative deltaPos
                // described in OnSwipeListener.
                mDxSum += distX;
                mDySum += distY;
                return handleSwipe();
            }


            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops a running fling, so it cannot keep reporting pages under the
                // finger.
                if (mFlingAnimation != null) {
                    mFlingAnimation.cancel();
                }
                // Returning true on down is required, or the touch listener will not receive the
                // rest of the gesture.
                return true;

            }

            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                final float distX = end.getX() - start.getX();
                final float distY = end.getY() - start.getY();
                // A fling starts counting from zero, which drops any scroll remainder.
                mDxSum = 0;
                mDySum = 0;
                if (Math.abs(distX) > Math.abs(distY)) {
                    // This property has no backing view. Each animation frame adds its change to
                    // mDxSum, so the fling keeps paging while it slows down.
                    final FloatPropertyCompat<View> prop = new FloatPropertyCompat<View>("handleSwipe") {
                        float mValue = 0;

                        @Override
                        public float getValue(View object) {
                            return mValue;
                        }

                        @Override
                        public void setValue(View object, float value) {
                            float dx = value - mValue;
                            mDxSum += dx;
                            mValue = value;
                            handleSwipe();

                        }
                    };


                    mFlingAnimation = new FlingAnimation(null, prop);
                    // The velocity is negated so fling values have the same sign as scroll
                    // distances.
                    mFlingAnimation.setStartVelocity(-velocityX);
                    mFlingAnimation.setFriction(1.1f);
                    mFlingAnimation.start();
                }
                return true;
            }
        });

        target.setOnTouchListener((v, event) -> mDetector.onTouchEvent(event));
    }

    /**
     * Adds a page change listener, that detects the selection of a page but not swiping
     *
     * @param pager               The ViewPager to listen
     * @param onPageSelectedEvent callback for a selected page
     * @return reference to the added listener, to be able to remove it
     */
    public static ViewPager2.OnPageChangeListener addPageSelectedListener(
            ViewPager2 pager,
            final OnPageSelectedListener onPageSelectedEvent) {

        ViewPager2.OnPageChangeListener onPageChangeListener = new ViewPager2.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                onPageSelectedEvent.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };

        pager.addOnPageChangeListener(onPageChangeListener);

        return onPageChangeListener;
    }


    public interface OnSwipeListener {
        /**
         * @param deltaPos Additional pages, negative values mean swipe from left to right
         */
        void onSwipe(int deltaPos);
    }

    public interface OnPageSelectedListener {

        /**
         * Will be called when a new page has been selected
         *
         * @param page The pager page, starting from 0
         */
        void onPageSelected(int page);
    }

}
