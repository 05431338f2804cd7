/*
 * Draws a selection marker on top of the normal text: while the view is selected, a filled
 * right-angled triangle is painted in the bottom-right corner and a white check icon is scaled
 * into that corner over it. Every constructor calls init, which creates the paints, the two rects
 * and the icon bitmap once, so onDraw only reuses them. The triangle path is built lazily on the
 * first selected draw, and onSizeChanged discards it so the next selected draw rebuilds it for the
 * new size.
 */
package de.brilaro.cewe.applib_book.ui.task.assistent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import de.brilaro.cewe.applib.book.R;

/**
 * Custom TextView which draws a triangle with a white check mark in its bottom right corner when it's selected.
 */
public class EdgeSelectionTextView extends AppCompatTextView {

    private Paint mTrianglePaint;
    private Path mTriangle;
    private Paint mCheckPaint;
    private Bitmap blueCheckEdge;
    private Rect mSrcRect;
    private Rect mDstRect;

    public EdgeSelectionTextView(Context context) {
        super(context);

        init();
    }

    public EdgeSelectionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public EdgeSelectionTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {

        // Makes sure onDraw is called, so the corner marker can be painted after the text.
        setWillNotDraw(false);

        // The icon is rasterised once here at its intrinsic size, and onDraw scales it into the
        // corner instead of redrawing the vector.
        blueCheckEdge = getBitmapFromVectorDrawable(getContext(), R.drawable.ico_common_check);

        mCheckPaint = new Paint();
        mCheckPaint.setAntiAlias(true);
        mCheckPaint.setFilterBitmap(true);

        mTrianglePaint = new Paint();
        mTrianglePaint.setAntiAlias(true);
        mTrianglePaint.setFilterBitmap(true);
        mTrianglePaint.setColor(getContext().getResources().getColor(R.color.filepicker_selection_counter_color));
        mTrianglePaint.setStyle(Paint.Style.FILL);

        mDstRect = new Rect();
        mSrcRect = new Rect();
    }

    /**
     * Turns a drawable resource into an ARGB_8888 bitmap of its intrinsic size, tinted white. The
     * drawable is mutated before tinting so the tint stays off other users of the same shared
     * drawable state. Below Lollipop it is wrapped by DrawableCompat first so the tint takes
     * effect there too.
     */
    private Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = (DrawableCompat.wrap(drawable)).mutate();
        } else {
            drawable = drawable.mutate();
        }

        DrawableCompat.setTint(drawable, context.getResources().getColor(R.color.white));


        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!isSelected() || blueCheckEdge == null) {
            return;
        }

        // Example: a view 120 px high gives triangleHeight 60 and triangleWidth 60/5*6 = 72.
        // Integer division runs before the multiply, so a view 62 px high gives 31 and 6*6 = 36
        // rather than 37.
        int triangleHeight = getMeasuredHeight() / 2;
        int triangleWidth = triangleHeight / 5 * 6;

        // The path is built on the first selected draw and then reused until the size changes.
        if (mTriangle == null) {
            mTriangle = new Path();
            // The outline starts on the bottom edge, triangleWidth left of the right edge, goes up
            // to half height on the right edge and back down, so the right angle sits in the
            // bottom-right corner.
            mTriangle.moveTo(getMeasuredWidth() - triangleWidth, getMeasuredHeight());
            mTriangle.lineTo(getMeasuredWidth(), triangleHeight);
            mTriangle.lineTo(getMeasuredWidth(), getMeasuredHeight());
            mTriangle.lineTo(getMeasuredWidth() - triangleWidth, getMeasuredHeight());
        }

        canvas.drawPath(mTriangle, mTrianglePaint);

        mSrcRect.set(0, 0, blueCheckEdge.getWidth(), blueCheckEdge.getHeight());
        // The icon fills a corner box two thirds of the triangle's width and height. With the
        // 72x60 triangle above, that box is 48x40 px and ends at the bottom-right corner.
        mDstRect.set(getMeasuredWidth() - (int) (triangleWidth / 1.5f),
                getMeasuredHeight() - (int) (triangleHeight / 1.5f),
                getMeasuredWidth(),
                getMeasuredHeight());

        canvas.drawBitmap(blueCheckEdge, mSrcRect, mDstRect, mCheckPaint);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Dropping the path forces onDraw to rebuild it from the new measured size.
        mTriangle = null;
    }
}
