/*
 * Frame that hides itself when its children, measured without the parent's limit, would not fit in
 * a flagged dimension, instead of showing them clipped. The flags come from the allOrNothing XML
 * attribute or from setAllOrNothingFlags, and every measure pass checks them and sets visibility
 * to match.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import de.brilaro.cewe.applib.core.R;

public class FrameAllOrNothing extends FrameLayout {
    /**
     * Bit flags that can be combined with OR.
     */
    public static final int WIDTH_ALL_OR_NOTHING = 0x0001;

    public static final int HEIGHT_ALL_OR_NOTHING = 0x0002;
    private int mAllOrNothingFlags = 0;

    public FrameAllOrNothing(Context context) {
        this(context, null);
    }

    public FrameAllOrNothing(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FrameAllOrNothing(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.FrameAllOrNothing);

        try {
            this.setAllOrNothingFlags(ta.getInteger(R.styleable.FrameAllOrNothing_allOrNothing, 0));
        } finally {
            ta.recycle();
        }
    }

    public int getAllOrNothingFlags() {
        return mAllOrNothingFlags;
    }

    public void setAllOrNothingFlags(int allOrNothingFlags) {
        mAllOrNothingFlags = allOrNothingFlags;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        boolean allOrNothingWidth = (mAllOrNothingFlags & WIDTH_ALL_OR_NOTHING) != 0;
        boolean allOrNothingHeight = (mAllOrNothingFlags & HEIGHT_ALL_OR_NOTHING) != 0;

        int widthSpec = widthMeasureSpec;
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        if (allOrNothingWidth) {
            // The large AT_MOST bound lets the children report their natural size instead of being
            // squeezed to the available space.
            widthSpec = MeasureSpec.makeMeasureSpec(100000, MeasureSpec.AT_MOST);
        }

        int heightSpec = heightMeasureSpec;
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (allOrNothingHeight) {
            heightSpec = MeasureSpec.makeMeasureSpec(100000, MeasureSpec.AT_MOST);
        }

        super.onMeasure(widthSpec, heightSpec);

        // A size of 0 or less, as an unspecified spec gives, counts as fitting. Example: with the
        // width flag set, an available width of 300 and children measuring 420, the frame becomes
        // INVISIBLE yet keeps its 420 measured width.
        boolean doesTheScreenWidthFit = !allOrNothingWidth || (availableWidth <= 0 ||
                getMeasuredWidth() <= availableWidth);
        boolean doesTheScreenHeightFit = !allOrNothingHeight || (availableHeight <= 0 || getMeasuredHeight() <= availableHeight);

        if (doesTheScreenHeightFit && doesTheScreenWidthFit) {

            // Visibility is changed only when it differs, which avoids a redundant call on every
            // measure pass.
            if (getVisibility() != View.VISIBLE) {
                setVisibility(VISIBLE);
            }
        } else {
            if (getVisibility() != View.INVISIBLE) {
                setVisibility(INVISIBLE);
            }
        }
    }
}
