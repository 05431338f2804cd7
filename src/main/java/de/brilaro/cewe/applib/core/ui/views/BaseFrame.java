/*
 * A FrameLayout whose measured size can be bounded by a minimum and maximum width and height. The
 * bounds come from the BaseFrame styleable attributes or from the setters. Before the normal
 * FrameLayout measuring runs, onMeasure moves the size of each incoming measure spec into those
 * bounds and keeps the spec's mode.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import de.brilaro.cewe.applib.core.R;

public class BaseFrame extends FrameLayout {

    /**
     * Index 0 holds the width bound and index 1 the height bound, matching the dim argument of
     * clampToMinMaxSize; a value of 0 or less means that side has no bound.
     */
    private int[] mMaxSizes = new int[2];
    private int[] mMinSizes = new int[2];

    public BaseFrame(Context context) {
        this(context, null);
    }

    public BaseFrame(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseFrame(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public BaseFrame(Context context, AttributeSet attrs, int defStyle, int defRes) {
        super(context, attrs, defStyle, defRes);
        final TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.BaseFrame, defStyle, defRes);

        // Attributes that are not set default to 0, so their bound stays inactive; the finally
        // block recycles the TypedArray on every path.
        try {
            setMaxWidth(a.getDimensionPixelSize(R.styleable.BaseFrame_maxWidth, 0));
            setMaxHeight(a.getDimensionPixelSize(R.styleable.BaseFrame_maxHeight, 0));
            setMinWidth(a.getDimensionPixelSize(R.styleable.BaseFrame_minWidth, 0));
            setMinHeight(a.getDimensionPixelSize(R.styleable.BaseFrame_minHeight, 0));
        } finally {
            a.recycle();
        }
    }

    public int getMaxWidth() {
        return mMaxSizes[0];
    }

    /**
     * New bounds only take effect on the next measure pass, because none of the setters requests a
     * layout.
     */
    public void setMaxWidth(int value) {
        mMaxSizes[0] = value;
    }

    public int getMaxHeight() {
        return mMaxSizes[1];
    }

    public void setMaxHeight(int value) {
        mMaxSizes[1] = value;
    }

    public int getMinWidth() {
        return mMinSizes[0];
    }

    public void setMinWidth(int value) {
        mMinSizes[0] = value;
    }

    public int getMinHeight() {
        return mMinSizes[1];
    }

    public void setMinHeight(int value) {
        mMinSizes[1] = value;
    }

    /**
     * The minimum is applied before the maximum, so when the two conflict the maximum wins: size
     * 100 with min 300 and max 200 becomes 300, then 200. With min 200 and max 400, a spec of 500
     * becomes 400 in the same mode.
     */
    private int clampToMinMaxSize(int mSpec, int dim) {
        int originalSize = MeasureSpec.getSize(mSpec);
        int finalSize = originalSize;

        // A spec size of 0 is returned untouched, so a parent that offers no size is not raised to
        // the minimum.
        if (originalSize != 0) {
            if (mMinSizes[dim] > 0) {
                finalSize = Math.max(mMinSizes[dim], originalSize);
            }

            if (mMaxSizes[dim] > 0) {
                finalSize = Math.min(mMaxSizes[dim], finalSize);
            }

            return MeasureSpec.makeMeasureSpec(finalSize, MeasureSpec.getMode(mSpec));
        } else {
            return mSpec;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(clampToMinMaxSize(widthMeasureSpec, 0), clampToMinMaxSize(heightMeasureSpec, 1));
    }

}
