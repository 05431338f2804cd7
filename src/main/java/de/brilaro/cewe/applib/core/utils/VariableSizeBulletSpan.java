package de.brilaro.cewe.applib.core.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Parcel;
import android.text.Layout;
import android.text.ParcelableSpan;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

import de.brilaro.android.core.ui.UIProperties;

/**
 * This Span adds a bullet point to the beginning of the text.
 */
public class VariableSizeBulletSpan implements LeadingMarginSpan, ParcelableSpan {
    public static final int STANDARD_GAP_WIDTH = 2;

    /**
     * Built on the first hardware-accelerated draw with that instance's radius, shared by
     * every instance and rebuilt when a draw needs a different radius.
     */
    private static Path sBulletPath = null;
    private static int sBulletPathRadius;

    private final int mGapWidth;
    private final boolean mWantColor;
    private final int mColor;

    private int bulletRadius = UIProperties.dipToPix(3, 3, 2, 1.5f);

    public VariableSizeBulletSpan() {
        mGapWidth = STANDARD_GAP_WIDTH;
        mWantColor = false;
        mColor = 0;
    }

    /**
     * Sets the gap width in pixels, uses a standard bullet, and no color span
     *
     * @param gapWidth the distance, in pixels, between the bullet and the text
     */
    public VariableSizeBulletSpan(int gapWidth) {
        mGapWidth = gapWidth;
        mWantColor = false;
        mColor = 0;
    }

    /**
     * Sets the gap width in pixels, and the color of the bullet. Uses a standard bullet
     *
     * @param gapWidth the distance, in pixels, between the bullet and the text
     * @param color    the bullet color
     */
    public VariableSizeBulletSpan(int gapWidth, int color) {
        mGapWidth = gapWidth;
        mWantColor = true;
        mColor = color;
    }

    /**
     * Reads fields in the same order writeToParcelInternal writes them; the two must change
     * together. The parcel's radius overrides the field initializer.
     */
    public VariableSizeBulletSpan(Parcel src) {
        mGapWidth = src.readInt();
        mWantColor = src.readInt() != 0;
        mColor = src.readInt();
        bulletRadius = src.readInt();
    }

    /**
     * Like {@link android.text.style.ParagraphStyle#getSpanTypeId()}, returns the span type
     * id of BulletSpan
     *
     * @return the span type id of BulletSpan
     */
    public int getSpanTypeId() {
        return getSpanTypeIdInternal();
    }

    public int getSpanTypeIdInternal() {
        return 8;
    }

    /**
     * Returns 0 when called, {@link android.os.Parcelable#describeContents()} is
     * just required to complete interface Parcelable.
     *
     * @return 0
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Like {@link android.os.Parcelable#writeToParcel(Parcel, int)}, writes the object
     * into parcel.
     *
     * @param dest  destination parcel
     * @param flags not used in this routine, just for matching the interface.
     */
    public void writeToParcel(Parcel dest, int flags) {
        writeToParcelInternal(dest, flags);
    }

    public void writeToParcelInternal(Parcel dest, int flags) {
        dest.writeInt(mGapWidth);
        dest.writeInt(mWantColor ? 1 : 0);
        dest.writeInt(mColor);
        dest.writeInt(bulletRadius);
    }

    public int getLeadingMargin(boolean first) {
        // Bullet diameter plus gap, e.g. radius 6 and gap 2 give 14 px.
        return 2 * bulletRadius + mGapWidth;
    }

    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir,
                                  int top, int baseline, int bottom,
                                  CharSequence text, int start, int end,
                                  boolean first, Layout l) {
        // Draws only on the line where the span starts, so wrapped lines of the same paragraph get
        // no bullet.
        if (((Spanned) text).getSpanStart(this) == start) {
            // Style and color are restored afterwards because the same Paint is used for the text.
            Paint.Style style = p.getStyle();

            int oldcolor = 0;
            if (mWantColor) {
                oldcolor = p.getColor();
                p.setColor(mColor);
            }

            p.setStyle(Paint.Style.FILL);

            if (c.isHardwareAccelerated()) {
                if (sBulletPath == null || sBulletPathRadius != bulletRadius) {
                    sBulletPath = new Path();
                    sBulletPath.addCircle(0.0f, 0.0f, bulletRadius, Path.Direction.CW);
                    sBulletPathRadius = bulletRadius;
                }

                c.save();
                // dir is -1 for right-to-left layouts, so the centre moves to the left of x;
                // vertically the bullet sits in the middle of the line.
                c.translate(x + dir * bulletRadius, (top + bottom) / 2.0f);
                c.drawPath(sBulletPath, p);
                c.restore();
            } else {
                c.drawCircle(x + dir * bulletRadius, (top + bottom) / 2.0f,
                        bulletRadius, p);
            }

            if (mWantColor) {
                p.setColor(oldcolor);
            }

            p.setStyle(style);
        }
    }
}
