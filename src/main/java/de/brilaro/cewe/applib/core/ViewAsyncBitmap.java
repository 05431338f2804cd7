package de.brilaro.cewe.applib.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.AsyncBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;

import de.brilaro.wdg.android.AndroidBitmap;

import std.Destroyable;
import std.Optional;

/**
 * Shows the bitmap delivered by its AsyncBitmap centred in the view. The view sizes itself to that
 * bitmap, or to its own minimum size, unless the measure spec fixes the size. Loading is paused
 * while detached and resumed on attach.
 */
@Deprecated
public class ViewAsyncBitmap extends View implements Destroyable {

    private final AsyncBitmap mAsyncBitmap;
    private BitmapLookAndFeel.AdvancedBitmapResult mBitmap;

    /**
     * These fields back the overridden minimum getters and setters below, and onMeasure reads them
     * through those getters.
     */
    private int mMiniumHeight;
    private int mMinimumWidth;
    private float mProgress;

    public ViewAsyncBitmap(Context context) {
        super(context);
        setDrawingCacheEnabled(false);

        // Every callback that swaps mBitmap for a new result calls requestLayout, so that
        // onMeasure re-reads the bitmap size.
        mAsyncBitmap = AsyncBitmap.create(new AsyncBitmap.BitmapResultLifecycleCallback() {
            @Override
            public void onLoadStart() {
                mBitmap = null;
                // Progress stays at -1 until the first onLoading report after a load starts.
                mProgress = -1;
                requestLayout();
            }

            @Override
            public void onLoading(float progress) {
                mProgress = progress;
            }

            @Override
            public void onLoadComplete(BitmapLookAndFeel.AdvancedBitmapResult bitmapResult, Optional<?> oWhat) {
                mBitmap = bitmapResult;

                // A failed result is still stored, so measuring and drawing use whatever bitmap it
                // holds, or an empty one.
                if (mBitmap.getState() != BitmapLookAndFeel.BitmapResultState.Ok) {

                    for (DecErr decErr : mBitmap.getDecoderError()) {
                        decErr.print();
                    }
                }
                requestLayout();
            }

            @Override
            public void onDestroy() {
                mBitmap = null;
            }
        });
    }


    /**
     * Returns the minimum height of the view.
     *
     * @return the minimum height the view will try to be, in pixels
     * @see #setMinimumHeight(int)
     */
    public int getMinimumHeight() {
        return mMiniumHeight;
    }

    /**
     * Sets the minimum height of the view. It is not guaranteed the view will
     * be able to achieve this minimum height (for example, if its parent layout
     * constrains it with less available height).
     *
     * @param minHeight The minimum height the view will try to be, in pixels
     * @see #getMinimumHeight()
     */
    public void setMinimumHeight(int minHeight) {
        // No layout is requested here; the new value takes effect at the next measure pass.
        mMiniumHeight = minHeight;
    }

    /**
     * Sets the minimum width of the view. It is not guaranteed the view will
     * be able to achieve this minimum width (for example, if its parent layout
     * constrains it with less available width).
     *
     * @param minWidth The minimum width the view will try to be, in pixels
     * @see #getMinimumWidth()
     */
    public void setMinimumWidth(int minWidth) {
        mMinimumWidth = minWidth;
    }

    /**
     * Returns the minimum width of the view.
     *
     * @return the minimum width the view will try to be, in pixels
     * @see #setMinimumWidth(int)
     */
    public int getMinimumWidth() {
        return mMinimumWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int sdk = Build.VERSION.SDK_INT;

        int measureWidth = MeasureSpec.getMode(widthMeasureSpec);
        int measureHeight = MeasureSpec.getMode(heightMeasureSpec);

        // One snapshot of mBitmap serves both dimensions. With no result, or no bitmap in it, an
        // empty bitmap is measured, so the view falls back to its minimum size.
        BitmapLookAndFeel.AdvancedBitmapResult bitmapResult = mBitmap;
        IBitmap bitmap = null;
        if (bitmapResult == null) {
            bitmap = UtilBitmap.empty();
        } else {
            bitmap = bitmapResult.getBitmap().getOrDefault(UtilBitmap.empty());
        }

        int width = 0;
        int height = 0;
        switch (measureWidth) {
            case MeasureSpec.AT_MOST:
                // Grows to the minimum but never past the offered size. For example, a bitmap 300
                // wide with a minimum of 100 and AT_MOST 250 gives 250.
                width = Math.min(Math.max(bitmap.getWidth(), getMinimumWidth()), MeasureSpec.getSize(widthMeasureSpec));
                break;
            case MeasureSpec.EXACTLY:
                width = MeasureSpec.getSize(widthMeasureSpec);
                break;

            case MeasureSpec.UNSPECIFIED:
                width = Math.max(bitmap.getWidth(), getMinimumWidth());
                break;
            default:
                // On API 17 and below an unknown mode is only logged and this dimension stays 0;
                // on newer releases it throws.
                if (sdk <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Log.e(getClass().getName(), "Ignoring broken measurespec.");
                } else {
                    throw new InternalError();
                }
        }

        switch (measureHeight) {
            case MeasureSpec.AT_MOST:
                height = Math.min(Math.max(bitmap.getHeight(), getMinimumHeight()), MeasureSpec.getSize(heightMeasureSpec));
                break;
            case MeasureSpec.EXACTLY:
                height = MeasureSpec.getSize(heightMeasureSpec);
                break;
            case MeasureSpec.UNSPECIFIED:
                height = Math.max(bitmap.getHeight(), getMinimumHeight());
                break;
            default:
                if (sdk <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Log.e(getClass().getName(), "Ignoring broken measurespec.");
                } else {
                    throw new InternalError();
                }
        }
        setMeasuredDimension(width, height);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        BitmapLookAndFeel.AdvancedBitmapResult bitmapResult = mBitmap;
        if (bitmapResult != null) {
            Optional<IBitmap> oBitmap = bitmapResult.getBitmap();
            if (oBitmap.isPresent()) {
                AndroidBitmap androidBitmap = AndroidBitmap.createAndroidBitmap(oBitmap.get());
                Bitmap bitmap = androidBitmap.getPlatformBitmap();
                // Centres with integer division. For example, a view 101 wide and a bitmap 50 wide
                // give 50 - 25 = 25. A bitmap larger than the view gets a negative offset and is
                // cut off equally on both sides.
                canvas.drawBitmap(bitmap, getWidth() / 2 - bitmap.getWidth() / 2, getHeight() / 2 - bitmap.getHeight() / 2, null);

            }
        }
    }

    public AsyncBitmap getAsyncBitmap() {
        return mAsyncBitmap;
    }

    public Optional<BitmapLookAndFeel.AdvancedBitmapResult> getBitmap() {
        return Optional.some(mBitmap);
    }



    public void clearBitmap() {
        // Neither relayout nor redraw is requested, so the last size and content stay until the
        // next pass.
        mBitmap = null;
    }

    @Override
    public void destroy() {
        mBitmap = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Paired with onResume in onAttachedToWindow, so loading only runs while the view is
        // attached.
        mAsyncBitmap.onPause();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAsyncBitmap.onResume();
    }
}
