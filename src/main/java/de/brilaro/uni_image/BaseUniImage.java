/*
 * Shows an image loaded from a URI string by a pluggable ImageLoader, which reads through a
 * pluggable IOBinding; both are picked by class name from style attributes, with defaults. Loader
 * callbacks may arrive on any thread and reach the main thread through MyLoaderListener, where a
 * shared sequence number lets only the newest loading, preview or image update act. Once the
 * loader reports the image size, onMeasure sizes the view from it, and onLayout passes the
 * laid-out bounds back to the loader according to the configured scale type. Bitmaps handed over
 * by onBitmap are kept as owned and recycled once another image replaces them.
 */
package de.brilaro.uni_image;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.log.Log;
import de.brilaro.http_utils.Header;
import de.brilaro.uni_image.impl.HttpIOBinding;
import de.brilaro.uni_image.impl.ImageLoaderWDG2;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads images just on the fly, implements a two-stage approach, using any library behind
 */
@SuppressWarnings({"WeakerAccess", "unused", "UnusedReturnValue"})
public class BaseUniImage extends AppCompatImageView {
    // Passed on to the loader; setImageURI also asks it whether a URI can be handled at all.
    IOBinding mIOBinding;
    // Last bitmap shown by onBitmap; freeOwnedBitmap recycles it when setImageBitmap,
    // setImageResource or setImageDrawable replaces it.
    Bitmap mOwnedBitmap;
    ImageLoader mImageLoader;
    // Bound to the main looper, so the overridden post runs work on the main thread through this
    // handler rather than through View.post.
    Handler mHandler = new Handler(Looper.getMainLooper());
    // Width and height reported by the loader, or null until known; while null, onMeasure falls
    // back to plain ImageView measuring.
    int[] mImageSize = null;
    // The listener of the current loader; callbacks from listeners of earlier loaders are dropped
    // by isCurrentListener.
    MyLoaderListener mListener;
    protected boolean mUseLoadingState = true;
    // The scale type the caller asked for; temporary scale types set with useOrderdScaleTypes
    // false leave it unchanged, so setImageBitmap can restore it.
    ScaleType mImageScale;

    // With useOrderdScaleTypes false, only the view's scale type changes, as UniImage does for its
    // centered spinner.
    protected void setScaleType(ScaleType scaleType, boolean useOrderdScaleTypes) {
        if (useOrderdScaleTypes) {
            mImageScale = scaleType;
        }
        super.setScaleType(scaleType);
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        setScaleType(scaleType, true);
    }

    public BaseUniImage(Context context, AttributeSet attrs) {
        // Passes the library's default style attribute so a theme can supply defaults for the
        // attributes read below.
        this(context, attrs, R.attr.uni_image_default_style);
    }

    // Called on the main thread by onBitmap just before each bitmap, null included, is shown.
    public interface OnBitmapListener {
        void onBitmap(Bitmap bitmap);
    }

    OnBitmapListener mOnBitmapListener;

    public BaseUniImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Seeds the configured scale type from whatever the ImageView constructor applied, so
        // onLayout's switch has a value.
        mImageScale = getScaleType();
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BaseUniImage, defStyleAttr, 0);
        try {
            // The binding is set first, while mImageLoader is still null; setImageLoader below
            // then hands it to the new loader.
            String ioClass = a.getString(R.styleable.BaseUniImage_ioBindingClass);
            if (ioClass != null) {
                setIOBinding((IOBinding) constructInstance(ioClass));
            } else {
                setIOBinding(new HttpIOBinding()); // use the default
            }

            String clientClass = a.getString(R.styleable.BaseUniImage_imageComponentClass);
            if (clientClass != null) {
                setImageLoader((ImageLoader) constructInstance(clientClass));
            } else {
                setImageLoader(new ImageLoaderWDG2()); // use the default
            }
            // Without the attribute, previews are asked for at a factor of 0.25.
            mImageLoader.setPreviewImageSizeFactor(a.getFloat(R.styleable.BaseUniImage_previewScale, 0.25f));

            String uri = a.getString(R.styleable.BaseUniImage_uri);
            // A missing uri attribute goes down the null path, which cancels loading and clears
            // the image.
            setImageURI(uri);
        } finally {
            // Runs even when constructInstance throws for a bad class name.
            a.recycle();
        }

    }

    // Prefers a constructor taking a Context and falls back to the no-argument one; any reflection
    // failure is rethrown unchecked, so a wrong class name in XML fails the view's construction.
    private Object constructInstance(String clientClass) {
        try {
            if (clientClass == null) {
                return null;
            }
            Class clazz = Class.forName(clientClass);
            try {
                return clazz.getDeclaredConstructor(Context.class).newInstance(getContext());
            } catch (NoSuchMethodException nm) {
                return clazz.newInstance();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        // Routes platform Uri calls through the string overload so the binding check applies to
        // them too.
        setImageURI(uri == null ? null : uri.toString());
    }

    public void setOnBitmapListener(OnBitmapListener onBitmapListener) {
        mOnBitmapListener = onBitmapListener;
    }

    public synchronized int[] getImageSize() {
        return mImageSize;
    }

    // Returns true when the request was dealt with here: null clears, an unsupported URI goes to
    // ImageView, and a supported one returns true only if the loader accepts it; false means the
    // loader declined.
    public boolean setImageURI(String uri, Header... headers) {
        // Clears the old size so measuring does not use the previous image's aspect ratio.
        mImageSize = null;
        if (uri == null) {
            mImageLoader.setImageURI(null); // cancel pending loading
            onBitmap(null);
            return true;
        } else {
            if (mIOBinding.canHandle(uri)) {
                if (mImageLoader.setImageURI(uri, headers)) {
                    return true;
                }
            } else {
                Log.e(getClass(), "Cannot handle uri: " + uri);
                mImageLoader.setImageURI(null); // cancel pending loading
                // Makes already posted loading, preview and image runnables stale: one holding
                // sequence 3 finds 4 and returns without touching the view.
                mListener.mSequence.incrementAndGet(); // supersede already posted state changes
                onBitmap(null);
                // Leaves the URI to ImageView's own loading after the image has been cleared.
                super.setImageURI(Uri.parse(uri));
                return true;
            }
        }
        return false;
    }

    // The field is cleared at once, while the recycle runs later on the main thread, after the
    // current call has returned.
    protected void freeOwnedBitmap() {
        if (mOwnedBitmap != null) {
            // recycling is deferred through the handler
            final Bitmap bitmap = mOwnedBitmap;
            post(() -> {
                bitmap.recycle();
            });
            mOwnedBitmap = null;
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Undoes a temporary scale type, such as a spinner's, before the bitmap appears.
        super.setScaleType(mImageScale); // enforce our configuration
        super.setImageBitmap(bm);
        // Frees the previously owned bitmap; onBitmap records the new one only after this returns.
        freeOwnedBitmap();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        freeOwnedBitmap();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        freeOwnedBitmap();
    }

    public IOBinding getIOBinding() {
        return mIOBinding;
    }

    public void setIOBinding(IOBinding ioBinding) {
        mIOBinding = ioBinding;
        if (mImageLoader != null) {
            mImageLoader.setIOBinding(mIOBinding);
        }
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    // Each loader gets a fresh listener, which makes callbacks still coming from a replaced loader
    // fail isCurrentListener.
    public void setImageLoader(ImageLoader imageLoader) {
        mImageLoader = imageLoader;
        mImageLoader.setStateChangeListener(mListener = new MyLoaderListener());
        mImageLoader.setIOBinding(mIOBinding);
    }

    // Moves loader callbacks onto the main thread. Loading, preview and image each reserve the
    // next number of mSequence, and their posted runnable acts only if no later one was reserved:
    // with loading as 1, preview as 2 and image as 3 all queued, only the image's runnable
    // renders.
    class MyLoaderListener implements ImageLoader.StateChangeListener {
        AtomicInteger mSequence = new AtomicInteger(0);

        boolean isCurrentListener() {
            return this == mListener;
        }

        @Override
        public void loading(String uri, Header... headers) {
            int seq = mSequence.incrementAndGet(); // reserve a sequence number, a later state change supersedes this one
            post(() -> {
                if (seq != mSequence.get()) {
                    return;
                }
                if (isCurrentListener()) {
                    onLoading(uri);
                }
            });
        }


        /**
         * Not sequenced, so a size report applies even after newer state changes.
         */
        @Override
        public void imageSizeKnown(int w, int h) {
            // may be called from a background thread
            runMain(() -> {
                if (isCurrentListener()) {
                    onImageSizeKnown(w, h);
                }
            });

        }

        @Override
        public void empty() {
            // nothing to do platform wise
        }

        @Override
        public void preview(Bitmap previewImage) {
            int seq = mSequence.incrementAndGet(); // please let the mainthread render this, if nothing new came
            post(() -> {
                if (seq != mSequence.get()) {
                    return;
                }
                if (isCurrentListener()) {
                    onBitmap(previewImage);
                }
            });
        }

        @Override
        public void image(Bitmap image) {
            int seq = mSequence.incrementAndGet(); // please let the mainthread render this, if nothing new came
            post(() -> {
                if (seq != mSequence.get()) {

                    return;
                }
                if (isCurrentListener()) {

                    onBitmap(image);
                }
            });
        }

        /**
         * Not sequenced either; an error is delivered even if a later image was posted.
         */
        @Override
        public void error(Throwable error) {
            post(() -> {
                if (isCurrentListener()) {
                    onError(error);
                }
            });
        }
    }

    protected void onError(Throwable error) {
        // let the programmer do the magic
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(error);
        }
    }

    // On the main thread the listener sees the bitmap before it is displayed; storing it after
    // setImageBitmap keeps it from being freed by that same call.
    protected void onBitmap(final Bitmap image) {

        runMain(() -> {
            if (mOnBitmapListener != null) {
                mOnBitmapListener.onBitmap(image);
            }
            setImageBitmap(image);
            mOwnedBitmap = image;
        });
    }

    public interface OnLoadingListener {
        void onLoading(String uri);
    }

    OnErrorListener mOnErrorListener;

    public interface OnErrorListener {
        void onError(Throwable x);
    }

    OnLoadingListener mOnLoadingListener;

    // Only stored here; subclasses read it to decide whether to show a loading state.
    public void setUseLoadingState(boolean state) {
        mUseLoadingState = state;
    }

    protected void onLoading(String uri) {
        Log.d(getClass(), "Loading " + uri);

        if (mOnLoadingListener != null) {
            mOnLoadingListener.onLoading(uri);
        }
    }

    // Every posted listener runnable and deferred recycle goes through the main-looper handler.
    @Override
    public boolean post(final Runnable action) {
        return mHandler.post(action);
    }

    // Example: desired 500, max 400 under AT_MOST 300 gives 300; under EXACTLY 200 it gives 200,
    // ignoring both.
    private int resolveAdjustedSize(int desiredSize, int maxSize,
                                    int measureSpec) {
        int result = desiredSize;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                /*
                 * Parent says we can be as big as we want. Just don't be larger
                 * than max size imposed on ourselves.
                 */
                result = Math.min(desiredSize, maxSize);
                break;
            case MeasureSpec.AT_MOST:
                // Parent says we can be as big as we want, up to specSize.
                // Don't be larger than specSize, and don't be larger than
                // the max size imposed on ourselves.
                result = Math.min(Math.min(desiredSize, specSize), maxSize);
                break;
            case MeasureSpec.EXACTLY:
                // No choice. Do what we are told.
                result = specSize;
                break;
        }
        return result;

    }

    // Follows ImageView's measuring but takes the size reported by the loader instead of a
    // drawable's intrinsic size, so the view can be sized before the full bitmap arrives.
    // Non-positive sizes become 1 to keep the ratio finite.
    protected void androidMeasure(int widthMeasureSpec, int heightMeasureSpec, final int imageSize[]) {
        // Determine how big the view wants to be
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        // Flags to indicate whether one or both of the dimensions are dependent
        // on the image size
        boolean resizeWidth = false;
        boolean resizeHeight = false;

        // Determine the aspect ratio of the image
        int intrinsicWidth = imageSize[0];
        int intrinsicHeight = imageSize[1];
        if (intrinsicWidth <= 0) {
            intrinsicWidth = 1;
        }
        if (intrinsicHeight <= 0) {
            intrinsicHeight = 1;
        }

        final float aspectRatio = (float) intrinsicWidth / (float) intrinsicHeight;
        // Only with adjustViewBounds may a dimension that isn't EXACTLY follow the image's aspect
        // ratio.
        if (getAdjustViewBounds()) {
            /*
             * If we get a specified size for our dimension, use it as the
             * max bounds. Otherwise, we'll scale up to the maximum allowed
             * size.
             */
            resizeWidth = widthSpecMode != MeasureSpec.EXACTLY;
            resizeHeight = heightSpecMode != MeasureSpec.EXACTLY;
        }

        // Get the max possible width given our constraints
        final int widthPadding = getPaddingLeft() + getPaddingRight();
        final int heightPadding = getPaddingTop() + getPaddingBottom();
        int widthSize = 0;
        int heightSize = 0;

        if (!resizeWidth && !resizeHeight) {
            // If we don't have to resize, just add the paddings

            widthSize = Math.max(intrinsicWidth + widthPadding, getSuggestedMinimumWidth());
            heightSize = Math.max(intrinsicHeight + heightPadding, getSuggestedMinimumHeight());

            widthSize = resolveSizeAndState(widthSize, widthMeasureSpec, 0);
            heightSize = resolveSizeAndState(heightSize, heightMeasureSpec, 0);
        } else {
            // At least one dimension may be changed, try to keep the
            // aspect ratio of the image.
            widthSize = resolveAdjustedSize(intrinsicWidth + widthPadding, getMaxWidth(), widthMeasureSpec);
            heightSize = resolveAdjustedSize(intrinsicHeight + heightPadding, getMaxHeight(), heightMeasureSpec);

            if (aspectRatio != 0.0f) {
                // Compensate for the rounding errors of the views
                final float viewRatio = (float) (widthSize - widthPadding) / (float) (heightSize - heightPadding);
                if (Math.abs(viewRatio - aspectRatio) > 0.0000001) {
                    boolean done = false;

                    // Try adjusting encoded width dimension

                    if (resizeWidth) {
                        // Example: a 400x200 image has ratio 2; with height resolved to 150 and no
                        // padding, newWidth is 300, which replaces a resolved width of 500.
                        int newWidth = (int) (aspectRatio * (heightSize - heightPadding)) + widthPadding;
                        if (!resizeHeight) {
                            widthSize = resolveAdjustedSize(newWidth, getMaxWidth(), widthMeasureSpec);
                        }
                        if (newWidth <= widthSize) {
                            widthSize = newWidth;
                            done = true;
                        }
                    }

                    // Try adjusting encoded height dimension
                    if (!done && resizeHeight) {
                        // Reached when the width could not follow the ratio, so the height is
                        // derived from the width instead.
                        int newHeight = (int) ((widthSize - widthPadding) / aspectRatio) + heightPadding;

                        if (!resizeWidth) {
                            heightSize = resolveAdjustedSize(newHeight, getMaxHeight(), heightMeasureSpec);
                        }
                        if (newHeight <= heightSize) {
                            heightSize = newHeight;
                        }
                    }
                }
            }
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] imageSize = getImageSize();
        if (imageSize != null) {
            androidMeasure(widthMeasureSpec, heightMeasureSpec, imageSize);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only new bounds are reported; a zero width or height gives nothing to fit.
        if (changed) {
            // interpret the bounds, since they have not set before -> in case of specified sizes a big waste of bandwidth and space
            int w = right - left;
            int h = bottom - top;
            if (w == 0 || h == 0) {
                // nothing can be done here
            } else {

                switch (mImageScale) {
                    case CENTER_INSIDE:
                    // For the fit modes the bounds go to the loader negated, while FIT_XY and
                    // CENTER_CROP send them as they are.
                    case FIT_CENTER:
                    case FIT_START:
                    case FIT_END:
                        // dont use the full resolution,
                        mImageLoader.notifySizeConstraints(-w, -h);
                        break;
                    case FIT_XY:

                        mImageLoader.notifySizeConstraints(w, h);
                        break;
                    case CENTER_CROP:
                        mImageLoader.notifySizeConstraints(w, h);
                        break;
                    case MATRIX:
                        throw new NotYetImplementedException("matrix scale not implemented");
                    case CENTER:

                        // CENTER shows the image unscaled, so no bounds are sent.
                        mImageLoader.notifySizeConstraints(0, 0);
                        break;
                }
            }
        }

    }

    public void setPreviewScale(float factor) {
        mImageLoader.setPreviewImageSizeFactor(factor);

    }

    public void setOnErrorListener(OnErrorListener onErrorListener) {
        mOnErrorListener = onErrorListener;
    }

    public void setOnLoadingListener(OnLoadingListener onLoadingListener) {
        mOnLoadingListener = onLoadingListener;
    }

    // Temporary detach and reattach below are forwarded to the loader the same way as real ones.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mImageLoader != null) {
            mImageLoader.notifyDetachedFromWindow();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mImageLoader != null) {
            mImageLoader.notifyAttachedToWindow();
        }
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        if (mImageLoader != null) {
            mImageLoader.notifyDetachedFromWindow();
        }
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        if (mImageLoader != null) {
            mImageLoader.notifyAttachedToWindow();
        }
    }

    // Repeating the same size returns early and avoids an extra layout pass; a new size replaces
    // the array and requests layout.
    protected void onImageSizeKnown(int w, int h) {
        // we now can layout ourselves
        if (mImageSize != null) {
            if (mImageSize[0] == w && mImageSize[1] == h) {
                return;
            }
        }

        mImageSize = new int[]{w, h};
        requestLayout();
    }

    // On the main thread the runnable takes effect before this returns; elsewhere it is posted.
    protected void runMain(Runnable r) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            r.run();
        } else {
            post(r);
        }
    }

}
