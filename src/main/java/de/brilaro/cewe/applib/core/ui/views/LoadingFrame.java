package de.brilaro.cewe.applib.core.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.utils.SimpleEvent;
import de.brilaro.core.concurrent.TriggerCondition;
import de.brilaro.core.concurrent.TriggerValue;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A FrameLayout which will switch between child views, such that the given view will just fade in. During the switch,
 * a progress bar is shown. This is a consistent behaviour and it might be annoying if there is no real latency if
 * the child view fades but a progress bar is shown. Therefore {@link #switchToViewDeferred(View, FrameLayout
 * .LayoutParams)} can be used.
 * Can also be switched back to an all over progress bar
 * <p/>
 * Note: LoadingFrame uses a FrameLayout for the progress bar placement. Any parent container must account to that
 * restriction.
 */
public class LoadingFrame extends MaskedFrameLayout {
    protected ProgressBar mLoadingProgress;

    /**
     * Holds back every switch request until the progress bar exists; queued callbacks run on the
     * main thread once it is signalled.
     */
    private TriggerCondition mLoaded = new TriggerCondition(main::runNow);
    /**
     * Holds the view reached after the fade-in; onReachedView listeners are notified through
     * main.runLater.
     */
    private TriggerValue<View> mChangedToView = new TriggerValue<>(main::runLater);
    /**
     * Default fade from alpha 0 to 1 with no target; each switch sets the target to the new child.
     */
    private Animator mFadeInAnimation = ObjectAnimator.ofFloat(null, "alpha", new float[]{0, 1});
    /**
     * Every switch call takes a new number; queued work compares its captured number and does
     * nothing once a newer switch has been requested.
     */
    private AtomicInteger mSequence = new AtomicInteger();

    public LoadingFrame(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        // Called before the progress bar exists; the work is queued on mLoaded and runs only after
        // the signal below.
        switchToLoadingView();
        main.runNow(() -> {
            mLoadingProgress = new ProgressBar(getContext());
            mLoadingProgress.setIndeterminate(true);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            mLoadingProgress.setLayoutParams(layoutParams);
            // Passing the default animator through the setter attaches the alpha listener that
            // feeds onContentAlphaChanged.
            setFadeInAnimation(mFadeInAnimation);
            // Releases all switch requests queued so far, in order.
            mLoaded.signal();
        });
    }

    public LoadingFrame(Context context) {
        this(context, null);
    }

    public LoadingFrame(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingFrame(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, R.style.LoadingFrameDefaultStyle);
    }


    /**
     * Set the fade in animation, which will be applied to the new child view.
     */
    /** A size the view is measured to when both are set (0: none); subclasses apply it. */
    private int mMaxWidth;
    private int mMaxHeight;

    public int getMaxWidth() {
        return mMaxWidth;
    }

    public void setMaxWidth(int maxWidth) {
        mMaxWidth = maxWidth;
        requestLayout();
    }

    public int getMaxHeight() {
        return mMaxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        mMaxHeight = maxHeight;
        requestLayout();
    }

    public void setFadeInAnimation(Animator fadeInAnimation) {
        mFadeInAnimation = fadeInAnimation;

        // Alpha is only reported for ValueAnimators with Float values; each call registers one
        // more update listener on the given animator.
        if (mFadeInAnimation instanceof ValueAnimator) {
            ((ValueAnimator) mFadeInAnimation).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Object value = animation.getAnimatedValue();

                    if (value instanceof Float) {
                        onContentAlphaChanged.onContentAlphaChanged((Float) value);
                    }
                }
            });
        }
    }

    /**
     * Switch back to a loading view. Cancels the fade in animation
     */
    private void switchToLoadingViewW(int seq) {
        // A newer switch has been requested, so this stale request must not remove the newer
        // content.
        if (seq != mSequence.get()) {
            return;
        }
        removeAllViews();

        if (mFadeInAnimation != null) {
            mFadeInAnimation.cancel();
        }
        addView(mLoadingProgress);
        mLoadingProgress.setVisibility(View.VISIBLE);

        onContentAlphaChanged.onContentAlphaChanged(0f);
    }

    public synchronized void switchToLoadingView() {
        int seq = mSequence.incrementAndGet();
        mLoaded.then(() -> {
            // Cleared so onReachedView listeners wait for the next view that is reached.
            mChangedToView.reset();
            switchToLoadingViewW(seq);
        });
    }

    /**
     * Switches to the given view. Starts the animation. The progress bar is removed from the view hierarchy
     */
    public synchronized void switchToView(View view, FrameLayout.LayoutParams layoutParams) {
        int seq = mSequence.incrementAndGet();
        mLoaded.then(() -> {
            if (seq != mSequence.get()) {
                return;
            }
            view.setVisibility(View.VISIBLE);
            if (mFadeInAnimation != null) {
                mFadeInAnimation.cancel();
            }
            removeAllViews();
            mLoadingProgress.setVisibility(GONE);

            if (layoutParams != null) {
                view.setLayoutParams(layoutParams);
            }
            addView(view);

            if (mFadeInAnimation != null) {
                onContentAlphaChanged.onContentAlphaChanged(0f);
                mFadeInAnimation.setTarget(view);
                // The view is published to onReachedView listeners only when the fade ends.
                mFadeInAnimation.addListener(reachOnFadeEnd(seq, view));
                mFadeInAnimation.start();

            } else {
                // Without a fade, the view counts as reached immediately.
                mChangedToView.set(view);
            }

        });
    }

    /**
     * Switches to the given view. In contrast to {@link #switchToView(View, FrameLayout.LayoutParams)}
     * the view is added invisible to prevent flickering and only shown once the returned condition is signalled.
     */
    public synchronized TriggerCondition switchToViewDeferred(View view, FrameLayout.LayoutParams layoutParams) {
        int seq = mSequence.incrementAndGet();
        // The caller signals this condition; until then the new view stays invisible on top of the
        // current content.
        final TriggerCondition condition = new TriggerCondition(main::runNow);
        mLoaded.then(() -> {
            if (seq != mSequence.get()) {
                return;
            }
            view.setVisibility(View.INVISIBLE);
            if (layoutParams != null) {
                view.setLayoutParams(layoutParams);
            }
            addView(view);

            condition.then(() -> {
                // Checked again because the condition may be signalled after a newer switch.
                if (seq != mSequence.get()) {
                    return;
                }
                if (mFadeInAnimation != null) {
                    mFadeInAnimation.cancel();
                }
                //remove everything except view
                for (int i = getChildCount() - 1; i >= 0; i--) {
                    final View child = getChildAt(i);
                    if (child != view) {
                        removeView(child);
                    }
                }

                view.setVisibility(View.VISIBLE);

                // The progress bar is kept GONE, so it stays hidden when it is added again.
                mLoadingProgress.setVisibility(GONE);


                if (mFadeInAnimation != null) {
                    onContentAlphaChanged.onContentAlphaChanged(0f);
                    mFadeInAnimation.setTarget(view);
                    mFadeInAnimation.addListener(reachOnFadeEnd(seq, view));
                    mFadeInAnimation.start();

                }
            });
        });
        return condition;
    }

    /**
     * Publishes the view to onReachedView listeners when the fade ends, unless a newer switch
     * came in meanwhile.
     */
    private Animator.AnimatorListener reachOnFadeEnd(int seq, View view) {
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animation.removeListener(this);
                if (seq == mSequence.get()) {
                    mChangedToView.set(view);
                }
            }
        };
    }

    public void onReachedView(OnChangedToViewListener onChangedToViewListener, boolean oneShot) {
        mChangedToView.then(onChangedToViewListener::onChanged);
        if (oneShot) {
            // With oneShot, the stored view is cleared right after the listener is registered.
            mChangedToView.reset();
        }
    }

    public interface OnChangedToViewListener {
        void onChanged(View v);
    }


    public OnContentAlphaChanged onContentAlphaChanged = SimpleEvent.create(OnContentAlphaChanged.class, false);
    /**
     * An EventListener for any changes on content.
     */
    public interface OnContentAlphaChanged {
        /**
         * @param alpha The new alpha value for the content
         */
        void onContentAlphaChanged(float alpha);
    }
}
