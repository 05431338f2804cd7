/*
 * Adds a tinted, animated progress spinner that is shown while an image loads. onLoading sets the
 * spinner as the drawable with a temporary CENTER scale type, and onDraw draws it centered at its
 * intrinsic size within the clip bounds in place of the normal image. Errors, detaching and any
 * bitmap, drawable or resource that replaces it stop the spinner and restore the configured scale
 * type.
 */
package de.brilaro.uni_image;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.core.view.GravityCompat;

/**
 * An Image that renders a progress spinner indicating the progress
 */
public class UniImage extends BaseUniImage {
    public UniImage(Context context) {
        this(context, null);
    }

    public UniImage(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.uni_image_default_style);
    }

    public UniImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    private Drawable mProgressDrawable;
    /**
     * The tint is the theme's colorAccent, with a fixed fallback color, applied over the
     * indeterminate drawable of the AppCompat progress bar style.
     */
    protected Drawable createProgressDrawable() {
        TypedArray ta = getContext().obtainStyledAttributes(new int[]{R.attr.colorAccent});
        final int color = ta.getColor(0, 0x80808080);
        ta.recycle();

        ta = getContext().obtainStyledAttributes(R.style.Widget_AppCompat_ProgressBar, new int[]{android.R.attr.indeterminateDrawable});
        final int indDrawable = ta.getResourceId(0, 0);
        ta.recycle();

        Drawable dr;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dr = getContext().getDrawable(indDrawable);
        } else {
            dr = getContext().getResources().getDrawable(indDrawable);
        }
        dr.setVisible(true, true);
        dr.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        return dr;

    }

    /**
     * Clearing the field is what makes onDraw go back to normal drawing.
     */
    protected void stopProgress() {
        if (mProgressDrawable == null) {
            return;
        }
        if (mProgressDrawable instanceof Animatable) {
            ((Animatable) mProgressDrawable).stop();
        }
        mProgressDrawable = null;
    }

    /**
     * Shows the spinner without a load; "<user>" is what the log and the loading listener receive
     * as the uri.
     */
    public void setLoading() {
        onLoading("<user>");
    }

    @Override
    protected void onLoading(String uri) {
        super.onLoading(uri);
        // The loading listener was already told, even when the spinner is disabled.
        if (!mUseLoadingState) {
            return;
        }

        if (mProgressDrawable == null) {
            // The field is assigned inside the argument, before the call, so setImageDrawable sees
            // its own spinner and does not stop it.
            setImageDrawable(mProgressDrawable = createProgressDrawable());
            // False keeps the configured scale type for restoring later.
            setScaleType(ScaleType.CENTER, false);
            if (mProgressDrawable instanceof Animatable) {
                ((Animatable) mProgressDrawable).start();
            }
        }
    }

    private Rect mTempRect1 = new Rect();
    private Rect mTempRect2 = new Rect();

    @Override
    protected void onDraw(Canvas canvas) {
        if (mProgressDrawable == null) {
            super.onDraw(canvas);
        } else {
            // The two rectangles are fields so that no Rect is allocated per frame.
            final Rect mTempRect = mTempRect1;
            final Rect clipRect = mTempRect2;
            canvas.getClipBounds(clipRect);

            GravityCompat.apply(Gravity.CENTER, mProgressDrawable.getIntrinsicWidth(), mProgressDrawable.getIntrinsicHeight(), clipRect, mTempRect, LAYOUT_DIRECTION_LOCALE);
            mProgressDrawable.setBounds(mTempRect);
            mProgressDrawable.draw(canvas);
        }

    }

    @Override
    protected void onError(Throwable error) {
        super.onError(error);
        stopProgress();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Stops the spinner before the base class restores the configured scale type.
        stopProgress();
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Any other drawable clears the spinner and its scale type, so onDraw draws the new
        // drawable.
        if (mProgressDrawable != null && drawable != mProgressDrawable) {
            stopProgress();
            setScaleType(mImageScale, false);
        }
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        // ImageView resolves a resource without setImageDrawable, so the spinner is cleared here
        // too.
        if (mProgressDrawable != null) {
            stopProgress();
            setScaleType(mImageScale, false);
        }
        super.setImageResource(resId);
    }

    @Override
    protected void onBitmap(Bitmap image) {
        super.onBitmap(image);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopProgress();
    }
}
