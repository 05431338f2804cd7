/*
 * Overlay that animates a thumbnail view up into a full-area pager of images and shrinks it back
 * on close. zoomImageFromThumb hands the id list to ExpandedViewPagerAdapter and registers a load
 * callback. The open animation in startZoom runs only once the adapter reports the first preview
 * for that same list, which is matched by comparing list strings with mCurrentId. startZoom and
 * closeZoomedImage share mStartBounds, mStartScale and mCurrentAnimator, so closing returns to the
 * bounds computed by the last open. The overlay stays GONE until an open animation starts, and is
 * made GONE again when a close animation ends or is cancelled.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;
import com.brilaro.wdg.Color;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.UIController;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;

import java.util.List;

import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

/**
 * Children are stacked in add order: a full-size fade layer, mBackground, lies beneath mContent,
 * which holds the centred pager block above the bottom bar.
 */
public class ExpandedViewPager extends ViewGroup
{
    private ViewPager mViewPager;
    private ViewGroup mCenterLayout;
    private LinearLayout mBackground;
    private RelativeLayout mContent;
    private TextView mOptionalText;
    private ViewButtonNavigationBottomBar mBottomBar;


    private ExpandedViewPagerAdapter mAdapter;

    /**
     * Thumbnail rectangle in the content view's window coordinates, widened by startZoom to the
     * content view's aspect ratio; closeZoomedImage animates back to its left and top.
     */
    private Rect mStartBounds = new Rect();
    private Rect mFinalBounds = new Rect();

    /**
     * Scale at which the centre block matches the widened thumbnail; it stays 0 until the first
     * startZoom.
     */
    private float mStartScale = 0;


    private int mShortAnimationDuration;
    private View mThumbView;
    /**
     * Set by zoomImageFromThumb before any image has loaded, so repeated calls are ignored while
     * loading as well as while shown.
     */
    private boolean mIsZoomed = false;
    /**
     * The running open or close animation, cleared by its own end or cancel listener; each new
     * animation cancels it first.
     */
    private Animator mCurrentAnimator;
    private boolean mClickToCloseEnabled = true;
    private UIController mController;
    /**
     * String form of the id list being opened; startZoom drops load callbacks that carry a
     * different string.
     */
    private String mCurrentId = "";

    public ExpandedViewPager(UIController controller)
    {
        super(controller.getContext());
        this.mController = controller;

        // Platform default short animation time in milliseconds, used for both opening and
        // closing.
        mShortAnimationDuration = controller.getResources().getInteger(android.R.integer.config_shortAnimTime);


        mViewPager = new ViewPager(controller.getContext());

        mAdapter = new ExpandedViewPagerAdapter(controller);
        mViewPager.setAdapter(mAdapter);

        CirclePageIndicator circlePageIndicator = new CirclePageIndicator(mController.getContext());
        circlePageIndicator.setPadding(0, UIProperties.dipToPix(5), 0, 0);
        int stdColor = getContext().getResources().getColor(R.color.fg_80);
        // Unselected dots use the foreground colour at half alpha (128 of 255), and the selected
        // dot uses the same colour fully opaque.
        circlePageIndicator.setPageColor(Color.argb(128, Color.red(stdColor), Color.green(stdColor), Color.blue(stdColor)));
        circlePageIndicator.setFillColor(stdColor);
        circlePageIndicator.setCentered(true);
        circlePageIndicator.setViewPager(mViewPager);


        mOptionalText = new TextView(getContext());
        mOptionalText.setPadding(UIProperties.GetMargin(), 0, UIProperties.GetMargin(), UIProperties.GetMargin());
        mOptionalText.setTextColor(getContext().getResources().getColor(R.color.fg_80));
        mOptionalText.setGravity(Gravity.CENTER_HORIZONTAL);


        mCenterLayout = new ViewGroup(controller.getContext())
        {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b)
            {

                // Offset that centres the pager vertically in this block; it is zero whenever the
                // pager measured to the block's full height, which the exact spec in onMeasure
                // requests.
                int centralPosition = (b - t - mViewPager.getMeasuredHeight()) / 2;

                //viewpager in mitte der sichtbaren bildschirm setzen
                mViewPager.layout(l, t + centralPosition, r, b + centralPosition);

                // Places the dots directly under the current page's preview image, using the
                // bottom the adapter recorded for that position; before that page has been laid
                // out the adapter returns 0 and the dots sit at the block's top.
                int indicatorTop = (mAdapter.getBottomOfView(mViewPager.getCurrentItem())) + centralPosition;
                circlePageIndicator.layout(l, indicatorTop, r, indicatorTop + circlePageIndicator.getMeasuredHeight());

                // The subtext follows straight under the dots.
                int optTextTop = indicatorTop + circlePageIndicator.getMeasuredHeight();
                mOptionalText.layout(l, optTextTop, r, optTextTop + mOptionalText.getMeasuredHeight());

            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
            {
                int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
                int measureHeight = MeasureSpec.getSize(heightMeasureSpec);
                int widthMeasureSpec2 = MeasureSpec.makeMeasureSpec(measureWidth, MeasureSpec.EXACTLY);
                int heightMeasureSpec2 = MeasureSpec.makeMeasureSpec(measureHeight, MeasureSpec.EXACTLY);

                // The pager takes the whole block; the dots get a fixed 20 dp height and the
                // subtext a fixed 60 dp, both at full width.
                mViewPager.measure(widthMeasureSpec2, heightMeasureSpec2);
                circlePageIndicator.measure(widthMeasureSpec2, View.MeasureSpec.makeMeasureSpec(UIProperties.dipToPix(20), View.MeasureSpec.EXACTLY));
                mOptionalText.measure(widthMeasureSpec2, MeasureSpec.makeMeasureSpec(UIProperties.dipToPix(60), View.MeasureSpec.EXACTLY));

                setMeasuredDimension(measureWidth, measureHeight);
            }
        };
        mCenterLayout.addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mCenterLayout.addView(circlePageIndicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mCenterLayout.addView(mOptionalText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));


        // Tapping the block closes the overlay unless setClickToCloseEnabled(false) was called.
        mCenterLayout.setOnClickListener(v ->
        {
            if (mClickToCloseEnabled)
            {
                closeZoomedImage();
            }
        });

        // Hidden until the open animation's start listener shows it.
        setVisibility(View.GONE);

        mBackground = new LinearLayout(controller.getContext());
        mBackground.setBackgroundColor(Color.argb(255, 0, 0, 0));
        // View alpha exists from API level 11 on; the fade layer starts fully transparent and
        // startZoom fades it in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            mBackground.setAlpha(0);
        }
        mBottomBar = new ViewButtonNavigationBottomBar(mController.getContext());
        // A generated id is needed so that the ABOVE rule below can reference the bar.
        mBottomBar.setId(View.generateViewId());
        mBottomBar.setVisibility(View.GONE);

        RelativeLayout.LayoutParams bottomBarLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bottomBarLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        RelativeLayout.LayoutParams viewLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout
                .LayoutParams.WRAP_CONTENT);
        // Keeps the pager block above the bottom bar, so the block's height, and with it the
        // vertical centre, leaves out the bar.
        viewLp.addRule(RelativeLayout.ABOVE, mBottomBar.getId());

        mContent = new RelativeLayout(controller.getContext());
        mContent.addView(mBottomBar, bottomBarLp);
        mContent.addView(mCenterLayout, viewLp);


        addView(mBackground, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOptionalSubtext(String text)
    {
        mOptionalText.setText(text);
    }

    public void setOptionalSubtext(int resId)
    {
        mOptionalText.setText(resId);
    }


    /**
     * Redirects the colour to the fade layer, so the colour fades in and out with it instead of
     * sitting on this group.
     */
    @Override
    public void setBackgroundColor(int color)
    {
        mBackground.setBackgroundColor(color);
    }

    @Override
    public void setBackgroundResource(int resid)
    {
        mBackground.setBackgroundResource(resid);
    }

    public void setImagePadding(int left, int top, int right, int bottom)
    {
        mAdapter.setImagePadding(left, top, right, bottom);
    }

    public void setClickToCloseEnabled(boolean enabled)
    {
        this.mClickToCloseEnabled = enabled;
    }

    public void setNextButtonClickListener(View.OnClickListener listener)
    {
        mBottomBar.setNextButtonClickListener(listener);
    }

    public void setBottomBarNextButtonText(CharSequence text)
    {
        mBottomBar.setNextButtonText(text);
    }

    public void setBottomBarNextButtonSubText(CharSequence subText)
    {
        mBottomBar.setNextButtonSubText(subText);
    }

    /**
     * "Zoom" to the given image
     */
    public void zoomImageFromThumb(final View thumbView, List<Id> ids)
    {

        // A second open while one is pending or shown is ignored; closeZoomedImage clears the
        // flag.
        if (mIsZoomed)
        {
            return;
        }
        //damit zoombild und allgemein alles aktuelle über dem ganzen rest liegt
        bringToFront();

        // The adapter reports POSITION_NONE for every page, so this notification rebuilds all
        // pages for the new list, and each rebuilt page starts its own preview load.
        mAdapter.setIdList(ids);
        mAdapter.notifyDataSetChanged();
        if (!ids.isEmpty())
        {
            // Reopening always starts at the first image.
            mViewPager.setCurrentItem(0);
        }


        mIsZoomed = true;
        //Hintergrund abg und zoombild trans und auf daten warten

        mThumbView = thumbView;

        //damit cache beachtet wird
        SourceManager.getDSP().setCache(VFS.getCache());
        if (ids != null)
        {

            //cache für ladeanzeigen vorbereiten
            mCurrentId = ids.toString();

            // Replaces any earlier listener; the adapter calls it at most once per list, with the
            // list's string form, after the first preview bitmap for that list arrives.
            mAdapter.setOnLoadedListener(id -> startZoom(thumbView, id));
        }
    }


    /**
     * Starts the zoom Animation
     */
    private void startZoom(View thumbView, String id)
    {

        // Ignores callbacks for a list that was replaced or closed since, because mCurrentId then
        // holds a different value.
        if (!mCurrentId.equals(id))
        {
            return;
        }

        // Cancelling runs that animation's cancel listener, which clears mCurrentAnimator before
        // the new set is stored.
        if (mCurrentAnimator != null)
        {
            mCurrentAnimator.cancel();
        }

        // Calculate the starting and ending bounds for the zoomed-in image.
        mStartBounds.setEmpty();
        mFinalBounds.setEmpty();

        // Calculate the start bounds. We need to take into account the
        // scale down factor.
        Rect globalVisibleRect = new Rect();
        Point windowOffset = new Point();
        // Both the thumbnail and the content view are moved from screen coordinates into the
        // content view's window by subtracting the same window offset.
        thumbView.getGlobalVisibleRect(mStartBounds);
        mController.getContentView().getGlobalVisibleRect(globalVisibleRect, windowOffset);
        mStartBounds.offset(-windowOffset.x, -windowOffset.y);


        globalVisibleRect.offset(-windowOffset.x, -windowOffset.y);


        // Compares the width-to-height ratios of the target area and the thumbnail and stretches
        // the thumbnail rectangle along its shorter side until the ratios match, keeping it
        // centred. Example: a 1000x2000 target (0.5) and a 200x200 thumb (1.0) take the else
        // branch, giving scale 200/1000 = 0.2, start height 0.2*2000 = 400 and delta (400-200)/2 =
        // 100, so the rectangle becomes 200x400.
        if ((float) globalVisibleRect.width() / globalVisibleRect.height()
                > (float) mStartBounds.width() / mStartBounds.height())
        {
            // Extend start bounds horizontally
            mStartScale = (float) mStartBounds.height() / globalVisibleRect.height();
            float startWidth = mStartScale * globalVisibleRect.width();
            float deltaWidth = (startWidth - mStartBounds.width()) / 2;
            // Rect fields are ints, so the compound assignment truncates the float delta toward
            // zero.
            mStartBounds.left -= deltaWidth;
            mStartBounds.right += deltaWidth;
        }
        else
        {
            // Extend start bounds vertically
            mStartScale = (float) mStartBounds.width() / globalVisibleRect.width();

            float startHeight = mStartScale * globalVisibleRect.height();
            float deltaHeight =
                    (startHeight - mStartBounds.height()) / 2;

            mStartBounds.top -= deltaHeight;
            mStartBounds.bottom += deltaHeight;
        }


        // With the pivot at the top-left corner, scaling grows away from the animated X and Y, so
        // the block's corner travels exactly from the start corner to the target corner.
        mCenterLayout.setPivotX(0f);
        mCenterLayout.setPivotY(0f);


        //Animation vorbereiten
        AnimatorSet set = new AnimatorSet();
        // Moves and scales the centre block from the thumbnail rectangle to the full content area
        // while the background and the content fade from transparent to opaque, all in parallel.
        set
                .play(ObjectAnimator.ofFloat(mCenterLayout, View.X,
                        mStartBounds.left, globalVisibleRect.left))
                .with(ObjectAnimator.ofFloat(mCenterLayout, View.Y, mStartBounds.top, globalVisibleRect.top))
                .with(ObjectAnimator.ofFloat(mCenterLayout, View.SCALE_X, mStartScale, 1f))
                .with(ObjectAnimator.ofFloat(mCenterLayout, View.SCALE_Y, mStartScale, 1f))
                .with(ObjectAnimator.ofFloat(mBackground, View.ALPHA, 0f, 1f))
                .with(ObjectAnimator.ofFloat(mContent, View.ALPHA, 0f, 1f));
        set.setDuration(mShortAnimationDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                super.onAnimationStart(animation);
                //erst ab hier sichtbar -> flackern verhindern (sonst sieht man zoom im pager erst neu aufbauen und dann fliegen
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                mCurrentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
                mCurrentAnimator = null;
                // closeZoomedImage cancels before it reads the background alpha, so a close that
                // interrupts an open starts its fade from 0.
                mBackground.setAlpha(0);
                mContent.setAlpha(0);
            }
        });
        set.start();
        // The bottom bar is shown at the same moment the animation is started.
        mBottomBar.show();
        mCurrentAnimator = set;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {

        mBackground.layout(left, top, right, bottom);

        // Both children get the same box as this group, and the background is drawn beneath the
        // content.
        mContent.layout(left, top, right, bottom);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {

        mBackground.measure(widthMeasureSpec, heightMeasureSpec);

        // Children receive this group's own specs, while this group always reports the full spec
        // sizes, whatever the children measure.
        mContent.measure(widthMeasureSpec, heightMeasureSpec);


        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);


        int widthMeasureSpec2 = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int heightMeasureSpec2 = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);


        setMeasuredDimension(width, height);
    }

    /**
     * Returns true when it consumed the back press by starting the close animation, and false when
     * nothing was open.
     */
    @SuppressWarnings("unused")
    public boolean onBackButtonPress()
    {
        if (mIsZoomed)
        {
            closeZoomedImage();
            return true;
        }

        return false;
    }


    @SuppressWarnings("unused")
    public void closeZoomedImage()
    {

        // Cleared first so that a new zoomImageFromThumb is accepted at once and a late load
        // callback for the closing list no longer matches in startZoom.
        mIsZoomed = false;
        mCurrentId = "";
        // If there's an animation in progress, cancel it
        // immediately and proceed with this one.
        if (mCurrentAnimator != null)
        {
            mCurrentAnimator.cancel();
        }

        // Stops the adapter's most recent preview load so that it does not report after closing.
        mAdapter.interrupt();

        // Animate the four positioning/sizing properties in parallel,
        // back to their original values.
        AnimatorSet set = new AnimatorSet();
        // Single-value animators start from the current property values, so closing also works
        // from partway through an open; the targets are the bounds and scale of the last
        // startZoom. The alpha of mContent is left unchanged.
        AnimatorSet.Builder animatorBuilder = set.play(ObjectAnimator
                .ofFloat(mCenterLayout, View.X, mStartBounds.left))
                .with(ObjectAnimator.ofFloat(mCenterLayout, View.Y, mStartBounds.top))
                .with(ObjectAnimator.ofFloat(mCenterLayout, View.SCALE_X, mStartScale))
                .with(ObjectAnimator.ofFloat(mCenterLayout, View.SCALE_Y, mStartScale));
        // Starts from the live alpha; if an open animation was just cancelled, its cancel listener
        // has already set this alpha to 0.
        animatorBuilder.with(ObjectAnimator.ofFloat(mBackground, View.ALPHA, mBackground.getAlpha(), 0f));

        set.setDuration(mShortAnimationDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Both end and cancel restore the thumbnail's opacity and hide the overlay, so an
                // interrupted close does not leave the overlay visible.
                if (mThumbView != null)
                {
                    mThumbView.setAlpha(1f);
                }
                setVisibility(View.GONE);
                mCurrentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
                if (mThumbView != null)
                {
                    mThumbView.setAlpha(1f);
                }
                setVisibility(View.GONE);
                mCurrentAnimator = null;
            }
        });
        set.start();
        mBottomBar.hide();
        mCurrentAnimator = set;
    }

}
