/*
 * Draws an optional line under each laid-out line of text, running from the start to the end of
 * that line's characters. The color, stroke width and extra offset below the baseline come from
 * styled attributes and can be changed later through the setters, each of which invalidates so the
 * next onDraw uses the new value. Nothing is drawn until showUnderline(true) is called.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import de.brilaro.cewe.applib.core.R;

/**
 * A text view which can draw an underline
 */
public class LinedTextView extends AppCompatTextView {

    private Paint mUnderlinePaint;
    private Rect mLineBoundsRect;
    private boolean mShowUnderline = false;
    /**
     * Extra vertical offset added to each line's baseline before the stroke width is added; it is
     * 0 when the attribute is absent.
     */
    private float mUnderlineDistance;

    public LinedTextView(Context context) {
        this(context, null, 0);
    }

    public LinedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.LinedTextView);
        mUnderlineDistance = a.getDimension(R.styleable.LinedTextView_underlineDistance, 0);
        float density = context.getResources().getDisplayMetrics().density;
        int underlineColor = a.getColor(R.styleable.LinedTextView_underlineColor, Color.RED);
        // The default stroke is 2 density-independent pixels converted to pixels, for example 2 *
        // 3.0 = 6 px on a density-3 screen.
        float underlineWidth = a.getDimension(R.styleable.LinedTextView_underlineWidth, 2 * density);
        a.recycle();

        mLineBoundsRect = new Rect();

        // init underline paint
        mUnderlinePaint = new Paint();
        mUnderlinePaint.setStyle(Paint.Style.STROKE);
        mUnderlinePaint.setColor(underlineColor);
        mUnderlinePaint.setStrokeWidth(underlineWidth);
    }

    public int getUnderLineColor() {
        return mUnderlinePaint.getColor();
    }

    public void setUnderLineColor(int color) {
        mUnderlinePaint.setColor(color);
        invalidate();
    }

    public void setUnderlineDistance(float mUnderlineDistance) {
        this.mUnderlineDistance = mUnderlineDistance;
        invalidate();
    }

    public float getUnderlineWidth() {
        return mUnderlinePaint.getStrokeWidth();
    }

    public void setUnderlineWidth(float width) {
        mUnderlinePaint.setStrokeWidth(width);
        invalidate();
    }

    public void showUnderline(boolean show) {
        mShowUnderline = show;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mShowUnderline) {

            int lineCount = getLineCount();
            Layout layout = getLayout();

            // Each underline sits at the baseline from getLineBounds plus mUnderlineDistance,
            // truncated to int and then moved down by the stroke width; for example, baseline 40,
            // distance 4.5 and width 2 give (int) 44.5 + 2 = 46.
            for (int i = 0; i < lineCount; i++) {
                // get line bounds
                int baseLine = (int) (getLineBounds(i, mLineBoundsRect) + mUnderlineDistance);

                // calculate x bounds
                int lineStart = layout.getLineStart(i);
                int lineEnd = layout.getLineEnd(i);
                // Layout x offsets are measured inside the text area, so the left padding is added
                // to place the line under the glyphs.
                float x0 = layout.getPrimaryHorizontal(lineStart) + getPaddingLeft();
                float x1 = layout.getPrimaryHorizontal(lineEnd) + getPaddingLeft();

                // draw line
                canvas.drawLine(x0, baseLine + getUnderlineWidth(), x1, baseLine + getUnderlineWidth(), mUnderlinePaint);
            }
        }
        // The underline is painted before the text, so the glyphs draw over it.
        super.onDraw(canvas);
    }
}
