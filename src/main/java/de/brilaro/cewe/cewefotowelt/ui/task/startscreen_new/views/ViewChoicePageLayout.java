package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.databinding.StartDisclaimerBinding;
import de.brilaro.cewe.cewefotowelt.databinding.StartScrollviewAndContentBinding;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.scrollstuff.SnapLines;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.concurrent.TriggerCondition;

/**
 * The scrolling layout of a start screen page: the content (teaser, tiles, footer, price
 * disclaimer) in a scroll view, the decor around it and a progress indicator while tiles load.
 */
public class ViewChoicePageLayout extends FrameLayout implements IParentScrollController {

    private StartScrollviewAndContentBinding mBinding;
    /**
     * Signaled once the layout is inflated.
     */
    private final SimpleCondition mLoaded = new SimpleCondition();
    /**
     * Signaled once the tiles are in (the first end of waiting).
     */
    private final TriggerCondition mContentLoaded = new TriggerCondition(main::runLater);
    private View mDisclaimer;
    private SnapLines mSnapLines;
    private VelocityTracker mVelocityTracker;

    public ViewChoicePageLayout(Context context) {
        super(context);
        mBinding = StartScrollviewAndContentBinding.inflate(LayoutInflater.from(context), this, true);
        mBinding.scrollview.setOnTouchListener(this::onScrollTouch);
        mLoaded.signal();
    }

    /**
     * Blocks until the layout is ready.
     */
    public void isLoaded() {
        mLoaded.awaitUninterruptibly();
    }

    /**
     * Runs the callback (once, on the main thread) as soon as the tiles are in.
     */
    public void whenLoaded(Runnable run) {
        mContentLoaded.then(run);
    }

    public void addViewToContent(View view, ViewGroup.LayoutParams lp) {
        // the disclaimer stays the last view of the content
        int index = mDisclaimer != null ? mBinding.content.indexOfChild(mDisclaimer) : -1;
        mBinding.content.addView(view, index, lp);
    }

    public ViewGroup getAroundTheScrollingContent() {
        return mBinding.aroundTheScrollingContent;
    }

    public void setWaiting(boolean waiting) {
        main.run(() -> mBinding.waiting.setVisibility(waiting ? VISIBLE : GONE));
        if (!waiting && !mContentLoaded.isSignaled()) {
            mContentLoaded.signal();
        }
    }

    /**
     * Shows the price disclaimer below the tiles. Below a teaser the disclaimer gets the light
     * background.
     */
    public void setDisclaimerConfig(DisclaimerConfig config, boolean hasTeaser) {
        if (mDisclaimer != null) {
            mBinding.content.removeView(mDisclaimer);
            mDisclaimer = null;
        }
        if (config == null || !config.isShown()) {
            return;
        }
        StartDisclaimerBinding disclaimer = StartDisclaimerBinding.inflate(LayoutInflater.from(getContext()), mBinding.content, false);
        setDisclaimerConfig(disclaimer.disclaimer, config);
        int padding = getResources().getDimensionPixelSize(R.dimen.disclaimer_padding_vertical);
        disclaimer.disclaimer.setPadding(padding, padding, padding, padding);
        if (hasTeaser) {
            disclaimer.disclaimer.setBackgroundColor(getResources().getColor(R.color.disclaimer_background_light));
        }
        mDisclaimer = disclaimer.getRoot();
        mBinding.content.addView(mDisclaimer);
    }

    /**
     * Shows the disclaimer of the config in the text view, or hides the view for none. A tap opens
     * the price list of the configured categories.
     */
    public static void setDisclaimerConfig(TextView view, DisclaimerConfig config) {
        if (config == null || !config.isShown()) {
            view.setVisibility(GONE);
            view.setOnClickListener(null);
            return;
        }
        Context context = view.getContext();
        view.setText(PriceDisclaimer.getShortDisclaimer(context, config.getType(), true));
        view.setOnClickListener(v -> ProjectSpecifics.switchToUISPriceList(UIStates.UIDirection.Forward,
                UIController.getInstance(context), "start screen disclaimer", config.getPriceListCategories(),
                config.getArticleCategory(), null));
        view.setVisibility(VISIBLE);
    }

    /**
     * Insets the tiles from the sides of the page.
     */
    public void applyTilesContentInsetPadding() {
        int inset = getResources().getDimensionPixelSize(R.dimen.tile_marginHorizontal);
        main.run(() -> mBinding.content.setPadding(inset, inset, inset, inset));
    }

    @Override
    public void scrollToPosition(int x, int y, boolean animate) {
        if (animate) {
            mBinding.scrollview.smoothScrollTo(x, y);
        } else {
            mBinding.scrollview.scrollTo(x, y);
        }
    }

    public int getContentScrollY() {
        return mBinding.scrollview.getScrollY();
    }

    public void setSnapLines(SnapLines.SnapLineProvider provider) {
        mSnapLines = provider == null ? null : new SnapLines(provider);
    }

    /**
     * Settles the content at a snap line when a drag or fling ends; the touch stays with the
     * scroll view.
     */
    @SuppressLint("ClickableViewAccessibility")
    private boolean onScrollTouch(View v, MotionEvent event) {
        if (mSnapLines == null) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mVelocityTracker.computeCurrentVelocity(1000);
            // a finger moving up scrolls the content downwards
            int velocity = (int) -mVelocityTracker.getYVelocity();
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            int scrollY = mBinding.scrollview.getScrollY();
            int target = mSnapLines.getSnapPosition(scrollY, velocity);
            if (target != scrollY) {
                // posted, so the scroll view's own fling has started and is replaced
                mBinding.scrollview.post(() -> mBinding.scrollview.smoothScrollTo(0, target));
            }
        }
        return false;
    }
}
