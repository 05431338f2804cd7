/*
 * Draws a double-headed arrow across its bounds between two points chosen by gravity values, with
 * an optional text label part-way along the line and an optional bubble drawable behind the label.
 * draw finds both points through getRectPoint, strokes the shaft and both tips, then centers the
 * label on the line. The bubble's size comes from the measured text or fixedBubbleSize, grown by
 * the bubble's own padding. The setters size the bubble ahead of time, and drawText places it at
 * draw time.
 */
package de.brilaro.cewe.applib.core.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.core.math.Vec2f;

public class ArrowDrawable extends Drawable {

    private TextPaint textPaint;
    private Paint linePaint;
    private int startGravity;
    private int endGravity;
    private int tipSize = UIProperties.dipToPix(40f);
    /**
     * Degrees between the shaft and each barb; the tip opens twice this wide.
     */
    private int tipAngles = 30;
    private float strokeWidth = UIProperties.dipToPix(8f);
    /**
     * Label center as a fraction of the way from start to end, here 0.382: a start at (0,0) and an
     * end at (100,0) put it at (38.2,0).
     */
    private float textMidpointOnLine = 1f-0.618f;
    private Drawable textBubbleDrawable;
    private String text;
    /**
     * When set, used instead of the measured text size as the bubble's base rect.
     */
    private Rect fixedBubbleSize;

    public ArrowDrawable(int startGravity, int endGravity) {
        this.startGravity = startGravity;
        this.endGravity = endGravity;
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
    }

    /**
     * Picks a point of rect one axis at a time: LEFT/RIGHT or TOP/BOTTOM choose that edge, and any
     * other value, including none, chooses the center. TOP|RIGHT on (0,0,100,50) gives (100,0),
     * and a gravity of 0 gives (50,25).
     */
    protected Vec2f getRectPoint(@NonNull Rect rect, int gravity) {
        Vec2f st = new Vec2f();
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                st.x = rect.left;
                break;
            case Gravity.RIGHT:
                st.x = rect.right;
                break;
            case Gravity.CENTER_HORIZONTAL:
            default:
                st.x = rect.centerX();
        }
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                st.y = rect.top;
                break;
            case Gravity.BOTTOM:
                st.y = rect.bottom;
                break;
            case Gravity.CENTER_VERTICAL:
            default:
                st.y = rect.centerY();
        }
        return st;
    }

    public Rect getFixedBubbleSize(){
        return this.fixedBubbleSize;
    }

    public void setFixedBubbleSize(Rect rect){
        this.fixedBubbleSize = rect;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        Vec2f start = getRectPoint(bounds, getStartGravity());
        Vec2f end = getRectPoint(bounds, getEndGravity());
        drawArrow(canvas, start, end);
        Vec2f textVec = start.add(end.sub(start).mul(textMidpointOnLine));
        drawText(canvas, textVec);
    }

    /**
     * Bounds are relative to the baseline drawing origin, so top is usually negative; null text
     * gives null rather than an empty rect.
     */
    private Rect measureText(String text) {
        if (text == null){
            return null;
        }
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        return bounds;
    }

    /**
     * Measures the current text and returns its bounds centered around the origin.
     */
    public Rect measureText(){
        Rect bounds = measureText(text);
        if (bounds == null)
            return new Rect();
        // Centers the rect on the origin: (0,-20,100,4) has center (50,-8) and becomes
        // (-50,-12,50,12).
        bounds.offset((int) -(float) bounds.centerX(), (int) -(float) bounds.centerY());
        return bounds;
    }

    public Rect getFixedTextBounds(){
        // Returns a copy so drawText can offset it without moving the stored size.
        return (fixedBubbleSize != null ? new Rect(fixedBubbleSize) : null);
    }

    /**
     * Takes the fixed size, else the centered text bounds, and grows it outward by the bubble's
     * padding on each side; without a bubble the rect is returned unpadded.
     */
    public Rect measureBubble(){
        Rect textRect = getFixedTextBounds();
        if (textRect == null)
            textRect = measureText();
        Drawable textBubbleDrawable = this.textBubbleDrawable;
        if (textBubbleDrawable != null) {
            Rect bubblePadding = new Rect();
            textBubbleDrawable.getPadding(bubblePadding);
            // With text rect (-50,-12,50,12) and padding 10 all round, the result is
            // (-60,-22,60,22).
            bubblePadding.left = textRect.left - bubblePadding.left;
            bubblePadding.top = textRect.top - bubblePadding.top;
            bubblePadding.right = textRect.right + bubblePadding.right;
            bubblePadding.bottom = textRect.bottom + bubblePadding.bottom;
            return bubblePadding;
        }
        return textRect;
    }

    protected void drawText(@NonNull Canvas canvas, @NonNull Vec2f center) {
        String text = this.text;
        if (text == null)
            return;
        Rect textRect = measureText(text);
        // These offsets center the text on center: center (200,100) and bounds (0,-20,100,4) draw
        // the text from (150,108).
        float xOffset = (float)textRect.centerX();
        float yOffset = (float)textRect.centerY();
        textRect.offset((int)(center.x - xOffset), (int)(center.y - yOffset));
        Drawable textBubbleDrawable = this.textBubbleDrawable;
        if (textBubbleDrawable != null) {
            Rect bubblePadding = new Rect();
            // Sizes the bubble to the text before its padding is read; the bounds set here are
            // replaced below.
            updateBubblePadding(textBubbleDrawable, text);
            textBubbleDrawable.getPadding(bubblePadding);

            // A fixed size is re-centered on the label point and replaces only the bubble's base
            // rect; the text keeps its measured position.
            Rect textBounds = getFixedTextBounds();
            if (textBounds != null){
                textBounds.offset((int)(center.x - textBounds.centerX()), (int)(center.y - textBounds.centerY()));
                textRect = textBounds;
            }

            bubblePadding.left = textRect.left - bubblePadding.left;
            bubblePadding.top = textRect.top - bubblePadding.top;
            bubblePadding.right = textRect.right + bubblePadding.right;
            bubblePadding.bottom = textRect.bottom + bubblePadding.bottom;
            // Drawn before the text so the text lies on top.
            textBubbleDrawable.setBounds(bubblePadding);
            textBubbleDrawable.draw(canvas);
        }
        canvas.drawText(text, center.x - xOffset, center.y - yOffset, textPaint);
    }

    /**
     * Draws one tip as two lines of length tipSize from center, rotating the canvas by +angle for
     * the first and by -2*angle, net -angle, for the second. direction must be a unit vector from
     * this end into the shaft.
     */
    protected void drawArrowTip(@NonNull Canvas canvas, @NonNull Vec2f center, @NonNull Vec2f direction) {
        Vec2f tipOffset = direction.mul(tipSize);
        // Restoring in finally keeps the rotations from leaking into later drawing even if a draw
        // call throws.
        canvas.save();
        try {
            float degree = (float) getTipAngles();
            Vec2f tipTarget = center.add(tipOffset);
            canvas.rotate(degree, center.x, center.y);
            canvas.drawLine(center.x, center.y, tipTarget.x, tipTarget.y, linePaint);
            canvas.rotate(-2 * degree, center.x, center.y);
            canvas.drawLine(center.x, center.y, tipTarget.x, tipTarget.y, linePaint);
        } finally {
            canvas.restore();
        }
    }

    protected void drawArrow(@NonNull Canvas canvas, Vec2f start, Vec2f end) {
        // Style and width are reapplied on every draw, so setStrokeWidth needs no other update.
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(strokeWidth);
        canvas.drawLine(start.x, start.y, end.x, end.y, linePaint);
        // Unit vector from start to end; the end tip uses its reverse so the barbs at both ends
        // open back over the shaft.
        Vec2f startTip = end.sub(start).normalize();
        drawArrowTip(canvas, start, startTip);
        drawArrowTip(canvas, end, startTip.mul(-1f));
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and color filter reach only the line paint, not the text or the bubble.
        linePaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        linePaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the arrow leaves most of its bounds undrawn.
        return PixelFormat.TRANSLUCENT;
    }

    public void setLineColor(int color) {
        linePaint.setColor(color);
        // Keeps the bubble tinted to the line color.
        updateBubbleColor(getTextBubbleDrawable(), color);
        invalidateSelf();
    }

    public int getStartGravity() {
        return startGravity;
    }

    public void setStartGravity(int startGravity) {
        this.startGravity = startGravity;
        invalidateSelf();
    }

    public int getEndGravity() {
        return endGravity;
    }

    public void setEndGravity(int endGravity) {
        this.endGravity = endGravity;
        invalidateSelf();
    }

    public int getTipSize() {
        return tipSize;
    }

    public void setTipSize(int tipSize) {
        this.tipSize = tipSize;
        invalidateSelf();
    }

    public int getTipAngles() {
        return tipAngles;
    }

    public void setTipAngles(int tipAngles) {
        this.tipAngles = tipAngles;
        invalidateSelf();
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        invalidateSelf();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidateSelf();
    }

    public String getText() {
        return text;
    }

    /**
     * Sizes the bubble to the fixed size or to the text bounds at the current text size; does
     * nothing without text or bubble.
     */
    protected void updateBubblePadding(Drawable textBubbleDrawable, String text){
        if (text == null || textBubbleDrawable == null)
            return;
        Rect textBounds = getFixedTextBounds();
        if (textBounds == null)
            textBounds = measureText(text);
        textBubbleDrawable.setBounds(textBounds);
    }

    protected void updateBubbleColor(Drawable textBubbleDrawable, int color){
        if (textBubbleDrawable != null){
            // SRC_IN keeps the bubble's alpha shape and fills it with color.
            textBubbleDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public void setText(String text) {
        this.text = text;
        updateBubblePadding(getTextBubbleDrawable(), text);
        invalidateSelf();
    }

    public Drawable getTextBubbleDrawable() {
        return textBubbleDrawable;
    }

    public void setTextBubbleDrawable(Drawable textBubbleDrawable) {
        this.textBubbleDrawable = textBubbleDrawable;
        updateBubblePadding(textBubbleDrawable, getText());
        // Applies the current line color so a bubble set after setLineColor still matches.
        updateBubbleColor(textBubbleDrawable, linePaint.getColor());
        invalidateSelf();
    }

    public void setTextSize(float textSize) {
        textPaint.setTextSize(textSize);
        updateBubblePadding(getTextBubbleDrawable(), text);
        invalidateSelf();
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        // Re-sizes the bubble from the text whenever bounds change; its position on the line is
        // set only in drawText.
        updateBubblePadding(getTextBubbleDrawable(), getText());
    }


}
