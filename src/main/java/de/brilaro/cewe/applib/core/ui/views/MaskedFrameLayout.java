/*
 * Draws its children clipped to a mask drawable and can fade itself in each time it becomes
 * visible. The mask is either the mask attribute or the background of the first child. The nested
 * component tracks visibility through its base class, and the layout forwards window attach,
 * detach and temporary detach calls to it. Every masked draw goes through the component, which
 * clips the canvas and then runs the parent's normal child drawing as a callback.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ViewFixedAspectRatio;
import de.brilaro.cewe.applib.core.utils.UtilDrawable;
import de.brilaro.cewe.applib.core.utils.VisibilityChecker;

/**
 * A FrameLayout which can have a mask drawable set via XML or a drawable set via
 * {@link #setUseChildBackgroundAsMask(boolean)}. The first child background of the FrameLayout will be set as
 * content in this case. Visibility of the component will be checked and if it becomes visible, reset/enabled the
 * layer type.
 */
public class MaskedFrameLayout extends ViewFixedAspectRatio {
    /**
     * Replaces the component's own draw so that the mask follows this layout's settings: the first
     * child's background when the child-background flag is set, and otherwise mMask, which can be
     * null. Unlike the inherited version, this one draws even while the component reports itself
     * as not visible.
     */
    private ViewComponent mMaskComponent = new ViewComponent(this) {
        @Override
        public void dispatchDraw(Canvas canvas, Runnable r) {

            MaskedFrameLayout mf = (MaskedFrameLayout) getHost();

            Drawable maskDrawable = null;
            if (mf.getUseContentBackgroundAsMask()) {
                if (mf.getChildCount() > 0) {
                    maskDrawable = mf.getChildAt(0).getBackground();
                }
            } else {
                maskDrawable = mf.getMask();
            }
            UtilDrawable.drawClippedToMask(mf.getWidth(), mf.getHeight(), maskDrawable, canvas, r);
        }
    };
    /**
     * The constructor overwrites this true initializer, because it applies the attribute with a
     * default of false.
     */
    private boolean mUseContentBackgroundAsMask = true;
    /**
     * may be null
     */
    private Drawable mMask = null;

    /**
     * Masking component
     */
    public static class ViewComponent extends VisibilityChecker {

        public ViewComponent(int layoutRes, View parentView) {
            super(layoutRes, parentView);
        }

        public ViewComponent(View view) {
            super(view);
        }


        /**
         * Fade-in animation on the host; null means the view appears without fading. It is only
         * created or cleared on the main thread.
         */
        ObjectAnimator anim;

        /**
         * The view is made fully transparent first so that the 500 ms accelerate-decelerate fade
         * starts from 0.
         */
        private void setupAnim(View view) {
            main.runNow(() -> {
                view.setAlpha(0);
                anim = ObjectAnimator.ofFloat(view, "alpha", new float[]{0, 1});
                anim.setDuration(500);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());


            });
        }

        /**
         * Passing false drops the animator, so later visibility changes only switch layer types
         * and no longer touch alpha.
         */
        public void setAnimated(boolean isAnimated) {

            main.runNow(() -> {
                if (isAnimated) {
                    if (hostView.get() != null) {
                        setupAnim(hostView.get());
                    }
                } else {
                    anim = null;
                }
            });
        }

        protected void inMain(Runnable r) {
            main.runNow(r);
        }

        //The animation is only started if the view gets visible again
        //all updates are in the main thread
        @Override
        protected void onVisibilityChanged(boolean isVisible) {
            super.onVisibilityChanged(isVisible);
            View hostV = getHost();
            if (hostV == null) {
                return;
            }

            // When hidden, alpha goes back to 0 so the next reveal fades in from transparent
            // again, and the hardware layer is released.
            if (!isVisible) {

                inMain(() -> {
                    if (anim != null) {
                        anim.cancel();
                        hostV.setAlpha(0);
                    }
                    hostV.setLayerType(View.LAYER_TYPE_NONE, null);
                });
            } else {
                inMain(() -> {
                    hostV.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    if (anim != null) {
                        anim.setTarget(hostV);

                        // anim is checked again because setAnimated(false) may clear it during the
                        // 10 ms delay.
                        main.runDelayed(() -> {
                            hostV.invalidate();
                            if (anim != null) {
                                anim.start();
                            }
                        }, 10L); //start the fade in shortly after the layer type change
                    }
                });
            }

        }

        /**
         * Default draw: skips drawing entirely while not visible, and always uses the first
         * child's background as the mask.
         */
        public void dispatchDraw(Canvas canvas, Runnable r) {
            if (!isVisible()) {
                return;
            }

            ViewGroup host = (ViewGroup) getHost();
            if (host == null) {
                return;
            }

            Drawable maskDrawable = null;
            if (host.getChildCount() > 0) {
                View child = host.getChildAt(0);
                if (child != null) {
                    maskDrawable = child.getBackground();
                }
            }

            UtilDrawable.drawClippedToMask(host.getWidth(), host.getHeight(), maskDrawable, canvas, r);
        }


    }

    public MaskedFrameLayout(Context context) {
        this(context, null);
    }

    public MaskedFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaskedFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, R.style.MaskedFrameLayoutDefaultStyle);
    }

    public MaskedFrameLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        final TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.MaskedFrameLayout, defStyle, defStyleRes);
        try {
            // The child-background flag is applied before setMask because a non-null mask
            // attribute turns the flag off; in the opposite order, the attribute would turn it
            // back on.
            setUseChildBackgroundAsMask(a.getBoolean(R.styleable.MaskedFrameLayout_childBackgroundAsMask, false));
            setMask(a.getDrawable(R.styleable.MaskedFrameLayout_mask));
            setUpdateVisibility(a.getBoolean(R.styleable.MaskedFrameLayout_updateVisibility, true));
        } finally {
            a.recycle();
        }

        // With visibility updates on, the layout starts transparent and relies on the component's
        // fade to appear once it becomes visible.
        if (mMaskComponent.isUpdateVisibility()) {
            setAlpha(0f);
        }
    }

    /**
     * Turning visibility tracking on also creates the fade animator, and turning it off drops it.
     */
    public void setUpdateVisibility(boolean updateVisibility) {
        mMaskComponent.setUpdateVisibility(updateVisibility);
        mMaskComponent.setAnimated(updateVisibility);
        if (!updateVisibility) {
            forceUpdateVisibility(true);
        }
    }

    public void setUseChildBackgroundAsMask(boolean useChildBackgroundAsMask) {
        mUseContentBackgroundAsMask = useChildBackgroundAsMask;
    }

    /**
     * overriding the mask deactivates also the childBackgroundAsMask
     */
    public void setMask(Drawable mask) {
        this.mMask = mask;
        // A null mask leaves the flag unchanged, so clearing the mask does not turn
        // child-background masking back on.
        if (mask != null) {
            mUseContentBackgroundAsMask = false;
        }
    }

    public boolean getUseContentBackgroundAsMask() {
        return mUseContentBackgroundAsMask;
    }

    /**
     * Could eventually be null
     */
    public Drawable getMask() {
        return mMask;

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mMaskComponent.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mMaskComponent.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        if (mMask != null) {
            // The bounds are reset on every draw so the mask always covers the layout's current
            // size.
            mMask.setBounds(0, 0, getWidth(), getHeight());
        }

        // With no mask source, children draw normally; otherwise the component clips and calls
        // back into the parent's dispatchDraw to draw them.
        if (mMask == null && !mUseContentBackgroundAsMask) {
            super.dispatchDraw(canvas);
        } else {
            mMaskComponent.dispatchDraw(canvas, () -> MaskedFrameLayout.super.dispatchDraw(canvas));
        }
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        mMaskComponent.onStartTemporaryDetach();
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        mMaskComponent.onFinishTemporaryDetach();
    }

    public void forceUpdateVisibility(boolean alwaysVisible) {
        mMaskComponent.forceUpdateVisibility(alwaysVisible);
    }
}
