/*
 * setOriginalText and setTextSize set mInvalid, and draw rebuilds the wrapped lines only when that
 * flag is set or the bounds differ from the last layout. The rebuilt lines, their measured bounds
 * and the total block height are kept in fields, so later draws just paint them. Layout and
 * painting share mPaint, and draw and the setters that change layout inputs synchronize on the
 * same instance.
 */
package de.brilaro.cewe.applib.core.utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * Draws text centred in its bounds, word-wrapped to the width minus mPadding on each side, with
 * lines mPitch pixels apart. A text size of zero or less means fit automatically: start at 64 and
 * shrink by one until every word fits a line and all lines fit the height, or the size reaches 1.
 */
public class TextDrawable extends Drawable {

    /**
     * Total height of the laid-out lines plus the mPitch gaps between them, used to centre the
     * block vertically.
     */
    int mLinesHeight;

    Rect mOldBounds;
    int mPadding;
    Paint mPaint;
    int mPitch;

    String mOriginalText;

    /**
     * Result of the last layout, reused by draw until the bounds change or mInvalid is set.
     */
    TextLine[] mTextLines;
    /**
     * Requested size; zero or less selects automatic fitting, while the size actually being tried
     * lives in a local inside draw.
     */
    float mTextSize;

    boolean mInvalid;
    int mMaxLines = 0;

    public TextDrawable() {
        mPaint = new Paint();
        mInvalid = true;
        mPitch = 2;
        mPadding = 4;
        mPaint.setAntiAlias(true);
        mPaint.setSubpixelText(true);
    }

    public TextDrawable(String text, float textSize) {
        this();
        mOriginalText = text;
        mTextSize = textSize;
    }

    public int getMaxLines() {
        return mMaxLines;
    }

    public synchronized void setMaxLines(int count) {
        mMaxLines = count;
        invalidateSelf();
    }

    @Override
    public synchronized void draw(Canvas canvas) {
        if (mOriginalText == null) return;

        Rect bounds = getBounds();
        // A zero or negative width returns before any layout, so the stored lines and flags stay
        // unchanged.
        if (bounds.width()<=0) return;

        if (!(bounds.equals(mOldBounds)) || mInvalid) {

            float textSize = mTextSize;

            boolean wrongSize = false;
            // Each pass lays out the text at one size. In auto mode the first pass uses 64 and
            // each retry lowers the size by one, for example 64, 63, 62. With a fixed size only
            // one pass runs, because wrongSize is set only when mTextSize is zero or less.
            do {
                if (textSize <= 0)
                    textSize = 64;
                else
                if (wrongSize)
                    textSize -= 1;

                wrongSize = false;
                mInvalid = false;

                mPaint.setTextSize(textSize);
                // A copy is stored, so the equals check compares against a snapshot of this
                // layout's bounds even if the live bounds Rect changes later.
                mOldBounds = new Rect(bounds);

                ArrayList<TextLine> lines = new ArrayList<>(64);
                String[] words = mOriginalText.split("\\p{Space}");

                // i advances inside the inner loop, so each outer iteration starts a new line at
                // the first word not yet placed.
                for (int i = 0; i < words.length; ) {
                    TextLine line = new TextLine();
                    line.text = "";
                    // number of words already placed on this line
                    int count = 0;
                    do {
                        String temp = line.text;
                        if (!temp.isEmpty()) {
                            temp += " ";
                        }
                        temp += words[i];
                        Rect r = new Rect();
                        mPaint.getTextBounds(temp, 0, temp.length(), r);
                        // A word that would overflow the usable width ends the line; with width
                        // 100 and padding 4 the limit is 92, so a line measuring 95 pushes its
                        // last word to the next line. A first word that is too wide is still
                        // placed alone, which keeps i advancing, unless auto mode above size 1
                        // aborts the pass to retry smaller.
                        if ((r.width() >= bounds.width() - 2 * mPadding)) {
                            if (count == 0) {
                                if (mTextSize <= 0 && textSize > 1) {
                                    wrongSize = true;
                                    break;
                                }
                                line.text = temp;
                                line.bounds = r;
                                i++;
                            }
                            break;
                        }
                        line.text = temp;
                        line.bounds = r;
                        i++;
                        count++;
                    } while (!wrongSize && i < words.length);
                    lines.add(line);
                    if (wrongSize) {
                        break;
                    }
                }
                if (!wrongSize) {
                    mTextLines = new TextLine[lines.size()];
                    mTextLines = lines.toArray(mTextLines);
                    // Starting at -mPitch counts only the gaps between lines: two lines of height
                    // 20 with pitch 2 give -2 + 22 + 22 = 42.
                    mLinesHeight = -mPitch;
                    for (TextLine t : mTextLines) {
                        mLinesHeight += t.bounds.height() + mPitch;
                    }
                    // A block that is too tall in auto mode starts another pass one size smaller;
                    // at size 1 the layout is kept even if it overflows.
                    if (mTextSize <= 0 && textSize > 1 && mLinesHeight >= (bounds.height() - 2 * mPadding)) {
                        wrongSize = true;
                    }
                }
            } while (wrongSize);
        }
        // Starts half the block height above the centre; each line adds its own height first
        // because drawText takes a baseline. With centreY 100 and height 42, y starts at 79 and
        // the first 20-pixel line sits on baseline 99.
        int y = bounds.centerY() - (mLinesHeight >> 1);
        for (TextLine text : mTextLines) {
            y += text.bounds.height();
            canvas.drawText(text.text, bounds.centerX() - (text.bounds.width() >> 1), y, mPaint);
            y += mPitch;
        }
    }

    public void setTextColor(int color) {
        mPaint.setColor(color);
    }

    public String getText() {
        return mOriginalText;
    }

    public synchronized void setOriginalText(String text) {
        mOriginalText = text;
        mInvalid = true;
    }

    public float getTextSize() {
        return mTextSize;
    }

    public synchronized void setTextSize(float textSize) {
        mTextSize = textSize;
        mInvalid = true;
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter filter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    static class TextLine {
        Rect bounds;
        String text;
    }
}
