package de.brilaro.cewe.applib.core.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.brilaro.wdg.Color;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.bitmap.VideoCreatorQueue;

import de.brilaro.android.core.ui.lifecycle.UIController;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.android.views.FrameGetter.FramesFromVideo;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.android.views.ViewSlideShow;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import std.Err;
import std.Lang;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Interruptible;
import std.concurrent.Task;
import std.concurrent.TaskContext;
import std.concurrent.TaskWithProgress;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

/**
 * Helper Class which displays a thumb preview on an image view and adds functions to a thumb view,
 * so after clicking it the image gets blown to this view and a background is fade in. A 'next'
 * button can be shown at the bottom, which can be used to skip through pictures without closing
 * this view.
 */
public class ExpandedImageView extends ViewGroup {

    /**
     * Hold a reference to the current animator, so that it can be canceled mid-way.
     */
    private Animator mCurrentAnimator;

    /**
     * The system "short" animation time duration, in milliseconds. This duration is ideal for
     * subtle animations or animations that occur very frequently.
     */
    private int mShortAnimationDuration = getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);

    private ViewGroup mCenterLayout;
    private LinearLayout mBackground;

    private ViewButtonNavigationBottomBar mBottomBar;
    private RelativeLayout               mContent;

    private ImageView mImageViewForDrawables = new ImageView(getContext());
    private ViewImage2 mPreviewImage;
    private ViewImage2 mImageView;

    /**
     * These contain the original bounds of the thumbnail image, as well as the scaling values
     * for the animations.
     */
    private Rect  mStartBounds  = new Rect();
    private Rect  mFinalBounds  = new Rect();
    private float mStartScale   = 0f;

    private View mThumbView;

    /**
     * Stores current state of the image view, is true if an image is displayed large
     * and false if it is displayed as thumb
     */
    private boolean mIsZoomed = false;
    /**
     * Informs if the zoomed image can be closed with a click on the zoomed image.
     * By default, this is set to true, so that each click on the image will close it.
     */
    private boolean mClickToCloseEnabled = true;
    private String  mCurrentId           = "";

    /**
     * Stores the task which is responsible for loading preview images of the zoomed object.
     */
    private Task previewTask = null;

    /**
     * Store should actionbar be restored?
     */
    private boolean mRestoreActionBar = false;
    /**
     * Flag if actionbar should hide on displaying a zoomed image
     */
    private boolean mHideActionBarOnZoom = true;

    /**
     * Callback with some functionality when changing orientation of the device.
     */
    private Runnable mOnConfigurationChanged = null;

    private int mColorEnabled  = -1;
    private int mColorDisabled = -1;

    private Task<ViewSlideShow.FrameGetter.Frame> mDecodeFullFrameTask;
    private Task<ViewSlideShow.FrameGetter.Frame> mDecodeSmallFrameTask;
    /**
     * Runs after every close, following the onFinish passed to closeZoomedImage.
     */
    private Runnable                              mOnClosed;

    public ExpandedImageView(final Context context, final AttributeSet set, final int defStyleAttr) {
        super(context, set, defStyleAttr);
        mImageViewForDrawables.setScaleType(ImageView.ScaleType.FIT_CENTER);

        mImageView = new ViewImage2(getContext());
        mImageView.setErrorColor(0);
        mImageView.setLoadingColor(0);
        mImageView.setScaleTypeFitInsideAndFill(0);

        mPreviewImage = new ViewImage2(getContext());
        mPreviewImage.setErrorColor(0);
        mPreviewImage.setLoadingColor(0);
        mPreviewImage.setScaleTypeFitInsideAndFill(0);

        // Container which centers the preview and the full image vertically
        mCenterLayout = new ViewGroup(getContext()) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                // Worked example: height 1000 and previewHeight 800 give top 100 and bottom 900.
                // Both image views share this vertical span.
                int previewHeight = mPreviewImage.getMeasuredHeight();
                int height = b - t;
                int top = (height - previewHeight) / 2;
                // The drawable view is inset by its own padding, matching the sizes it was
                // measured with in onMeasure.
                mImageViewForDrawables.layout(mImageViewForDrawables.getPaddingLeft(),
                        mImageViewForDrawables.getPaddingTop(),
                        r - l - mImageViewForDrawables.getPaddingRight(),
                        height - mImageViewForDrawables.getPaddingBottom());
                int bottom = height - top;
                mPreviewImage.layout(l, top, r, bottom);
                mImageView.layout(l, top, r, bottom);
            }

            @Override
            protected void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                if (mOnConfigurationChanged != null) {
                    mOnConfigurationChanged.run();
                }
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = MeasureSpec.getSize(heightMeasureSpec);
                int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                mPreviewImage.measure(childWidthMeasureSpec, childHeightMeasureSpec);
                mImageView.measure(childWidthMeasureSpec, childHeightMeasureSpec);

                // The drawable view respects its own padding
                int drawableWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width
                        - mImageViewForDrawables.getPaddingRight()
                        - mImageViewForDrawables.getPaddingLeft(), MeasureSpec.EXACTLY);
                int drawableHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height
                        - mImageViewForDrawables.getPaddingTop()
                        - mImageViewForDrawables.getPaddingBottom(), MeasureSpec.EXACTLY);
                mImageViewForDrawables.measure(drawableWidthMeasureSpec, drawableHeightMeasureSpec);
                setMeasuredDimension(width, height);
            }
        };
        // The order of addition sets the drawing order. The drawable view is at the bottom, then
        // the preview, and the full image is on top, so it covers the preview once loaded.
        mCenterLayout.addView(mImageViewForDrawables, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mCenterLayout.addView(mPreviewImage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mCenterLayout.addView(mImageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mCenterLayout.setOnClickListener(v -> {
            if (mClickToCloseEnabled) {
                closeZoomedImage();
            }
        });

        // The view starts hidden. The opening animation makes it visible when it starts, and
        // closing hides it again.
        setVisibility(View.GONE);

        mBackground = new LinearLayout(getContext());
        mBackground.setBackgroundColor(Color.argb(255, 0, 0, 0));
        // The black layer starts fully transparent and is faded in by the zoom animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mBackground.setAlpha(0f);
        }

        mBottomBar = new ViewButtonNavigationBottomBar(context);
        // A generated id is needed so the centre layout can use the ABOVE rule relative to the
        // bar.
        mBottomBar.setId(View.generateViewId());
        mBottomBar.setVisibility(View.GONE);

        mContent = new RelativeLayout(context);
        RelativeLayout.LayoutParams bottomBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bottomBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mContent.addView(mBottomBar, bottomBarParams);
        RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        centerParams.addRule(RelativeLayout.ABOVE, mBottomBar.getId());
        mContent.addView(mCenterLayout, centerParams);

        // The background is added first, so it is drawn beneath the content.
        addView(mBackground, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public ExpandedImageView(UIController c) {
        this(c.getContext());
    }

    public ExpandedImageView(final Context context) {
        this(context, null);
    }

    public ExpandedImageView(final Context context, final AttributeSet set) {
        this(context, set, 0);
    }

    /**
     * Background calls go to the fading layer, so the colour fades in and out together with it.
     */
    @Override
    public void setBackgroundColor(int color) {
        mBackground.setBackgroundColor(color);
    }

    @Override
    public void setBackgroundResource(int id) {
        mBackground.setBackgroundResource(id);
    }

    /**
     * Set padding to the elements in the image view
     *
     * @param left   left padding
     * @param top    top padding
     * @param right  right padding
     * @param bottom bottom padding
     */
    public void setImagePadding(int left, int top, int right, int bottom) {
        mImageViewForDrawables.setPadding(left, top, right, bottom);
        mPreviewImage.setPadding(left, top, right, bottom);
        mImageView.setPadding(left, top, right, bottom);
    }

    /**
     * Enables / Disables the possibility that an image can be closed, when clicking on it
     *
     * @param enabled the enabled state
     */
    public void setClickToCloseEnabled(boolean enabled) {
        mClickToCloseEnabled = enabled;
    }

    /**
     * Sets visibility for the buttons of the bottom bar.
     *
     * @param visibility One of {@link #VISIBLE}, {@link #INVISIBLE}, or {@link #GONE}.
     * @see #getVisibility()
     */
    public void setBottomBarVisibility(int visibility) {
        mBottomBar.setVisibility(visibility);
    }

    /**
     * Flag if ActionBar should hide when a zoomed image is displayed or not.
     * Default is true - means hide ActionBar.
     *
     * @param hideActionBarOnZoom the hide state
     */
    public void setHideActionBarOnZoom(boolean hideActionBarOnZoom) {
        mHideActionBarOnZoom = hideActionBarOnZoom;
    }

    public void setNextButtonClickListener(final OnClickListener clickListener) {
        mBottomBar.setNextButtonClickListener(clickListener);
    }


    /**
     * @return Returns true if an image is currently zoomed. If false, the image gets displayed as
     * a thumb in the corresponding view
     */
    public boolean isZoomed() {
        return mIsZoomed;
    }

    /**
     * Zoom the given thumbnail up to fullscreen.
     *
     * @param thumbView  The thumbnail view that will be zoomed.
     * @param id         ID of the file. Can be accessed by datasource pool referencers e.g. SourceManager.getDSP();
     * @param frameIndex If id is a video, the index of the frame to display; -1 if it is no video
     */
    public void zoomImageFromThumb(View thumbView, final Id id, final int frameIndex) {
        // If we are already zoomed
        if (mIsZoomed) {
            return;
        }

        // Moves this overlay above its siblings so the zoomed image is drawn over them.
        this.bringToFront();
        mIsZoomed = true;
        mThumbView = thumbView;
        SourceManager.getDSP().setCache(VFS.getCache());

        // Load the content and start zooming once the preview is available.
        loadOrReloadImages(id, frameIndex, null, new Runnable() {
            @Override
            public void run() {
                startZoom(thumbView, id.toString());
            }
        });

        // Load images again, when orientation of the device gets changed
        mOnConfigurationChanged = () -> loadOrReloadImages(id, frameIndex, null, null);
    }


    /**
     * Zoom the given thumbnail up to fullscreen.
     *
     * @param thumbView The thumbnail view that will be zoomed.
     * @param drawable  Thumb drawable, this will be loaded into the image view. Note, this does not load an original file
     */
    public void zoomImageFromThumb(View thumbView, final Drawable drawable) {
        // If we are already zoomed
        if (mIsZoomed) {
            return;
        }

        this.bringToFront();
        mIsZoomed = true;
        mThumbView = thumbView;
        SourceManager.getDSP().setCache(VFS.getCache());

        // Load the content and start zooming once it is displayed.
        loadOrReloadImages(null, -1, drawable, new Runnable() {
            @Override
            public void run() {
                startZoom(thumbView, "" + drawable.hashCode());
            }
        });

        // Load images again, when orientation of the device gets changed
        mOnConfigurationChanged = () -> loadOrReloadImages(null, -1, drawable, null);
    }

    /**
     * Loads the image with the required sizes and prepares the preview content.
     *
     * @param id         ID of the file. Can be accessed by datasource pool referencers e.g. SourceManager.getDSP();
     * @param frameIndex If id is a video, the index of the frame to display; -1 if it is no video
     * @param drawable   Drawable which will be displayed if no id is given. May be null
     * @param runnable   Runnable which will be called after successfully loading the preview image. If set to null, it will be ignored
     */
    private void loadOrReloadImages(final Id id, int frameIndex, final Drawable drawable, final Runnable runnable) {
        // A frameIndex of -1 means the content is not a video. With both id and drawable null,
        // nothing is loaded and the runnable is never called.
        if (frameIndex == -1) {
            if (id == null) {
                // Id is null and image view is getting an drawable, no reload necessary. Just display the drawable
                if (drawable != null) {
                    mCurrentId = "" + drawable.hashCode();
                    // Both ViewImage2 views are cleared, so only the drawable view, which lies
                    // beneath them, shows content.
                    mImageView.setImage((Bitmap) null);
                    mPreviewImage.setImage((Bitmap) null);
                    mImageViewForDrawables.setImageDrawable(drawable);

                    // Call runnable if exists,
                    // so that actions which become executed after loading the image will be called
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            } else {
                // Id isn't null, reload image from the datasource
                mCurrentId = id.toString();
                mImageViewForDrawables.setImageDrawable(null);
                mImageView.setImage((Bitmap) null);
                mPreviewImage.setImage((Bitmap) null);
                mImageView.setImageAsync(SourceManager.getDSP(), id);
                // The runnable, and with it the zoom, only runs when the preview loaded
                // successfully. An interrupted or failed task skips it; a failed preview of the
                // id being zoomed closes the zoom, so the next zoom request is taken.
                previewTask = getPreviewBitmap(id).whenDone(Exec.inMain(), idIBitmapResult -> {
                    if (idIBitmapResult.isOk()) {
                        mPreviewImage.setImage(idIBitmapResult.get());
                        // Call runnable if exists,
                        // so that actions which become executed after loading the image will be called
                        if (runnable != null) {
                            runnable.run();
                        }
                    } else if (runnable != null && mCurrentId.equals(id.toString())) {
                        closeZoomedImage();
                    }
                    return Result.none();
                });
            }
        } else { // This is a video
            // A video request without an id is ignored, and the runnable is not called.
            if (id != null) {
                mCurrentId = id.toString();
                mImageViewForDrawables.setImageDrawable(null);
                mPreviewImage.setImage((Bitmap) null);
                // The small preview frame is decoded at a tenth of the view size. For example, a
                // 1080x1920 view gives 108x192. The zoom starts only when this decode succeeds.
                decodeVideoFrameAsync(id, frameIndex, mPreviewImage, getWidth() / 10, getHeight() / 10, false).whenDone(Exec.inMain(), frame -> {
                    if (frame.isOk()) {
                        if (runnable != null) {
                            runnable.run();
                        }
                    }
                    return Result.none();
                });

                // The full-size view stays invisible until its frame arrives. The done handler in
                // decodeVideoFrameAsync makes it visible again.
                mImageView.setVisibility(View.INVISIBLE);
                decodeVideoFrameAsync(id, frameIndex, mImageView, getWidth(), getHeight(), true);
            }
        }
    }


    /**
     * Hides the action bar of current activity.This method will save the visibility state of the
     * actionbar, so it can later restored to previous state.
     */
    protected void hideActionBar() {
        if (!mHideActionBarOnZoom) {
            // User wants to keep actionbar displayed, no further actions required
            return;
        }

        // This cast assumes the context resolves to an AppCompatActivity. It is reached only when
        // mHideActionBarOnZoom is true.
        AppCompatActivity a = ((AppCompatActivity) UtilsAndroid.contextToActivity(getContext()));
        if (a.getSupportActionBar() != null) {
            // Only the previous showing state is recorded, so restoreActionBar() shows the bar
            // again only if it was visible before.
            mRestoreActionBar = a.getSupportActionBar().isShowing();
            a.getSupportActionBar().hide();
        } else {
            mRestoreActionBar = false;
        }
    }

    /**
     * Hides the action bar and starts the animation, which spawns the image view over the
     * thumb view to make it look like the image is zoomed.
     * The animation transforms the image view from the starting bounds to the final
     * bounds ans scales it up from smaller to larger.
     *
     * @param thumbView The thumb view which was selected
     * @param id        The id of the zoomed image
     */
    private void startZoom(View thumbView, String id) {
        // mCurrentId always holds the key of the content most recently requested, and
        // closeZoomedImage() resets it. A preview that finishes after another thumb was tapped, or
        // after the view was closed, no longer matches its own key, so it returns here instead of
        // animating the wrong image.
        if (!mCurrentId.equals(id)) {
            // It can easily be that the passed id is not similar to the data which is currently
            // active, because the user clicked on an image (or ID) and immediately after
            // clicking this image, further clicks on images were performed. Then the last clicked
            // image will be loaded, which is a different one, then the selected one,
            // which initiated this start zoom.
            // Continuing on this will lead in wrong states and an animation of a wrong image.
            return;
        }

        hideActionBar();
        mImageView.setHighPriority();

        // If there's an animation in progress, cancel it immediately and proceed with this one.
        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }

        // mStartBounds and mStartScale stay in fields after the animation, because
        // closeZoomedImage() animates back to exactly these values.
        mStartBounds.setEmpty();
        mFinalBounds.setEmpty();

        // Calculate the starting and ending bounds for the zoomed-in image. This step
        // involves lots of math. Yay, math.

        final Rect endBounds = new Rect();

        // The start bounds are the global visible rectangle of the thumbnail,
        // and the final bounds are the global visible rectangle of the container
        // view. Also set the container view's offset as the origin for the bounds,
        // since that's the origin for the positioning animation properties (X, Y).
        thumbView.getGlobalVisibleRect(mStartBounds);
        final Point globalOffset = new Point();
        getGlobalVisibleRect(new Rect(), globalOffset);
        // Crop bounding rectangle to the height of the visible screen space.
        getWindowVisibleDisplayFrame(endBounds);
        // Only the height of the visible display frame is kept, with top moved to 0. For example,
        // top 63 and bottom 1920 become top 0 and bottom 1857.
        endBounds.bottom -= endBounds.top;
        endBounds.top = 0;

        mStartBounds.offset(-globalOffset.x, -globalOffset.y);
        // The end bounds' top is already 0, the top of this view, so only left is converted.
        endBounds.offset(-globalOffset.x, 0);

        // Adjust the start bounds to be the same aspect ratio as the final
        // bounds using the "center crop" technique. This prevents undesirable
        // stretching during the animation. Also calculate the start scaling
        // factor (the end scaling factor is always 1.0).
        if ((float) endBounds.width() / endBounds.height() > (float) mStartBounds.width() / mStartBounds.height()) {
            // Extend start bounds horizontally
            mStartScale = (float) mStartBounds.height() / endBounds.height();
            float startWidth = mStartScale * endBounds.width();
            float deltaWidth = (startWidth - mStartBounds.width()) / 2;
            // The Rect fields are ints, so the compound assignment truncates the float result. The
            // widened bounds can be off by a pixel.
            mStartBounds.left -= deltaWidth;
            mStartBounds.right += deltaWidth;
        } else {
            // Extend start bounds vertically
            mStartScale = (float) mStartBounds.width() / endBounds.width();
            float startHeight = mStartScale * endBounds.height();
            float deltaHeight = (startHeight - mStartBounds.height()) / 2;
            mStartBounds.top -= deltaHeight;
            mStartBounds.bottom += deltaHeight;
        }

        // With the pivot at the top-left corner, the scaled layout's corner stays at
        // View.X/View.Y. This makes it line up with mStartBounds.left/top at scale mStartScale.
        mCenterLayout.setPivotX(0f);
        mCenterLayout.setPivotY(0f);

        // Construct and run the parallel animation of the four translation and
        // scale properties (X, Y, SCALE_X, and SCALE_Y) together with the alpha fade-in.
        AnimatorSet set = new AnimatorSet();
        // All six animators run in parallel with one duration and interpolator. The content fades
        // in as well as the background.
        set.play(ObjectAnimator.ofFloat(mCenterLayout, View.X, mStartBounds.left, endBounds.left)).with(ObjectAnimator.ofFloat(mCenterLayout, View.Y, mStartBounds.top, endBounds.top)).with(ObjectAnimator.ofFloat(mCenterLayout, View.SCALE_X, mStartScale, 1f)).with(ObjectAnimator.ofFloat(mCenterLayout, View.SCALE_Y, mStartScale, 1f)).with(ObjectAnimator.ofFloat(mBackground, View.ALPHA, 0f, 1f)).with(ObjectAnimator.ofFloat(mContent, View.ALPHA, 0f, 1f));
        set.setDuration(mShortAnimationDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Visibility is switched on only when the animation actually starts, not when
                // startZoom is called.
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mCurrentAnimator = null;
            }

            // A cancelled opening resets both alphas to 0. closeZoomedImage() cancels before it
            // reads mBackground.getAlpha(), so the close fade then starts from 0.
            @Override
            public void onAnimationCancel(Animator animation) {
                mCurrentAnimator = null;
                mBackground.setAlpha(0f);
                mContent.setAlpha(0f);
            }
        });
        set.start();
        mCurrentAnimator = set;
    }

    /**
     * Loads a small preview bitmap of the given file in the background.
     *
     * @param id ID of the file
     *
     * @return the task delivering the preview bitmap
     */
    private Task<IBitmap> getPreviewBitmap(Id id) {
        return Task.create(Exec.inBackground(), () -> {
            try {
                // The preview is requested at 300x300.
                return Result.ok(AndroidGraphics.getInstance().meetImage(AbsApplicationCewe.getDatasourcePool(getContext()), id, 300, 300, 0L));
            } catch (InterruptedException e) {
                // An interrupt from closeZoomedImage() ends up here as an error result, so the
                // zoom runnable is not called.
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
            } catch (Throwable e) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e));
            }
        });
    }


    /**
     * Handles on intercetion of any touch event. Currently it just calls the super method,
     * leaving important events to children of this layout.
     *
     * @param ev The motion event to intercept
     *
     * @return The return value of parent this is technically identical to a call to super.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Prepare to actually draw the view by positioning the image and background.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        mBackground.layout(0, 0, width, height);
        mContent.layout(0, 0, width, height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mBackground.measure(widthMeasureSpec, heightMeasureSpec);
        mContent.measure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Returns true when the back press was used to close the zoomed image.
     */
    public boolean onBackButtonPress() {
        if (mIsZoomed) {
            closeZoomedImage();
            return true;
        }

        return false;
    }

    public boolean onBackButtonPress(Runnable onFinish) {
        if (mIsZoomed) {
            closeZoomedImage(onFinish);
            return true;
        }

        return false;
    }


    /**
     * Closes the zoomed image. It hides the image and displays the thumb again. The background
     * gets faded out within a short animation.
     */
    public void closeZoomedImage() {
        closeZoomedImage(null);
    }

    public void closeZoomedImage(Runnable onFinish) {
        // The action bar is shown again at the start of closing, before the fade-out runs.
        restoreActionBar();
        // Calls onFinish and afterwards mOnClosed, unless both are the same runnable
        final Runnable wrapped = () -> {
            if (onFinish != null) {
                onFinish.run();
            }
            // This runs onFinish first and then mOnClosed, skipping mOnClosed when it is the same
            // object as onFinish, so one runnable is never run twice.
            if (mOnClosed != null && mOnClosed != onFinish) {
                mOnClosed.run();
            }
        };
        mIsZoomed = false;
        mCurrentId = "";

        // The previous animator must be cancelled before the new set starts. Otherwise its end or
        // cancel listener could run later and overwrite mCurrentAnimator or the alphas.
        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }

        // Cancel the loading task (if running) for showing the previews of a zoomed image
        if (previewTask != null) {
            previewTask.interrupt();
        }

        // Animate the four positioning/sizing properties in parallel, back to their
        // original values.
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(mCenterLayout, View.X, mStartBounds.left)).with(ObjectAnimator.ofFloat(mCenterLayout, View.Y, mStartBounds.top)).with(ObjectAnimator.ofFloat(mCenterLayout, View.SCALE_X, mStartScale)).with(ObjectAnimator.ofFloat(mCenterLayout, View.SCALE_Y, mStartScale)).with(ObjectAnimator.ofFloat(mBackground, View.ALPHA, mBackground.getAlpha(), 0f));
        set.setDuration(mShortAnimationDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The thumb is set fully opaque and redrawn, both when the close finishes and when
                // it is cancelled.
                if (mThumbView != null) {
                    mThumbView.setAlpha(1f);
                    mThumbView.invalidate();
                }
                setVisibility(View.GONE);
                mCurrentAnimator = null;
                wrapped.run();
            }

            // The cancel path does the same cleanup as the end path. A close that is cut short by
            // another animation still hides the view; onAnimationEnd follows the cancel and runs
            // the callbacks once.
            @Override
            public void onAnimationCancel(Animator animation) {
                if (mThumbView != null) {
                    mThumbView.setAlpha(1f);
                    mThumbView.invalidate();
                }
                setVisibility(View.GONE);
                mCurrentAnimator = null;
            }
        });
        set.start();
        mCurrentAnimator = set;
    }

    /**
     * Decodes a frame of a video in the background and places it into an image view. A previous
     * decoding task of the same kind gets interrupted.
     *
     * @param id         ID of the video file
     * @param frameIndex Index of the frame to decode
     * @param target     Image view which displays the decoded frame, may be null
     * @param width      Width of the decoded frame
     * @param height     Height of the decoded frame
     * @param fullFrame  True for the full sized frame, false for the small preview frame
     *
     * @return the decoding task
     */
    private Task<ViewSlideShow.FrameGetter.Frame> decodeVideoFrameAsync(Id id, int frameIndex, ViewImage2 target, int width, int height, boolean fullFrame) {
        // Only one decode per size can be pending. A new request interrupts the previous one of
        // the same kind, so rapid switching does not let an older frame overwrite a newer one.
        if (fullFrame) {
            if (mDecodeFullFrameTask != null) {
                mDecodeFullFrameTask.interrupt();
                mDecodeFullFrameTask = null;
            }
        } else {
            if (mDecodeSmallFrameTask != null) {
                mDecodeSmallFrameTask.interrupt();
                mDecodeSmallFrameTask = null;
            }
        }
        TaskWithProgress<ViewSlideShow.FrameGetter.Frame, Float> t = TaskWithProgress.<ViewSlideShow.FrameGetter.Frame, Float>create(Exec.inLimitedBackground(), Float.class,
                (TaskContext<Float> ctx) -> {
                    return Result.ok(decodeVideoFrame(id, frameIndex, width, height));
                });
        t.withProgress(Exec.inMain(), (Interruptible ctx, Float current) -> {
            Lang.println("{} ", current);
        });

        Task task = t.whenDone(Exec.inMain(), callback -> {
            // decodeVideoFrame() returns null when decoding throws. In that case the target keeps
            // its current image and visibility.
            if (target != null && callback.get() != null) {
                target.setImage(callback.get().bitmap);
                target.setVisibility(View.VISIBLE);
            }
            return callback;

        });
        if (fullFrame) {
            mDecodeFullFrameTask = task;
        } else {
            mDecodeSmallFrameTask = task;
        }
        return task;
    }

    private ViewSlideShow.FrameGetter.Frame decodeVideoFrame(Id id, int frameIndex, int width, int height) {
        ViewSlideShow.FrameGetter.Frame frame = null;
        try {
            FramesFromVideo framesFromVideo = new FramesFromVideo(SourceManager.getDSP(), id, 2000, new VideoCreatorQueue.VideoFrameIndex[]{
                    new VideoCreatorQueue.VideoFrameIndex(VideoCreatorQueue.VideoFrameIndex.IndexType.FRACTION, 0d),
                    new VideoCreatorQueue.VideoFrameIndex(VideoCreatorQueue.VideoFrameIndex.IndexType.FRACTION, .33d),
                    new VideoCreatorQueue.VideoFrameIndex(VideoCreatorQueue.VideoFrameIndex.IndexType.FRACTION, .66d)},
                    AndroidBitmap.create(100, 100));

            // The result is null if the constructor or getFrame throws Err.ErrException.
            frame = framesFromVideo.getFrame(frameIndex, false, width, height);
        } catch (Err.ErrException e) {
            e.printStackTrace();
        }

        return frame;
    }

    /**
     * Restores the visibility state of the actionbar of the parent activity of this view
     * Calling it, after closing zoom is crucial.
     * Note: Requires prior call of {@link #hideActionBar()}
     */
    protected void restoreActionBar() {
        // mRestoreActionBar is only true after hideActionBar() found a non-null action bar.
        if (mRestoreActionBar) {
            ((AppCompatActivity) UtilsAndroid.contextToActivity(getContext())).getSupportActionBar().show();
            mRestoreActionBar = false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching restores the action bar, so a hidden bar does not outlive this view.
        restoreActionBar();
    }

    public void setOnClosed(Runnable onClosed) {
        mOnClosed = onClosed;
    }
}
