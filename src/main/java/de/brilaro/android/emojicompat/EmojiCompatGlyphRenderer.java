/*
 * Draws a string as runs of code points, split by whether the paint's typeface has a glyph for
 * each one. drawText walks the code points, drawRun draws one run and returns the x where the next
 * run starts, and fallbackPaint copies the paint with the default typeface. The fallback is made
 * at most once per call, and only when a run needs it.
 */
package de.brilaro.android.emojicompat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import de.brilaro.wdg.android.TextRenderer;

/**
 * Draws text with the paint's typeface; each run of characters that typeface has no glyph for
 * (emoji above all) is drawn with the system's default typeface, whose fallbacks hold the emoji.
 */
public class EmojiCompatGlyphRenderer implements TextRenderer {
    private final Context mContext;

    public EmojiCompatGlyphRenderer(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public void drawText(Canvas canvas, String text, float x, float y, Paint paint) {
        Paint fallback = null;
        int runStart = 0;
        boolean runHasGlyph = true;
        int i = 0;
        while (i < text.length()) {
            // Steps by whole code points, so a character above U+FFFF is tested as one unit and
            // its surrogate pair is never split.
            int next = i + Character.charCount(text.codePointAt(i));
            boolean hasGlyph = paint.hasGlyph(text.substring(i, next));
            // A run ends where the glyph test flips; i > runStart keeps the first code point from
            // closing an empty run. For "ab😀c" with no glyph for the emoji, "ab" is drawn when the
            // emoji is reached, and the emoji when "c" is reached.
            if (i > runStart && hasGlyph != runHasGlyph) {
                if (fallback == null && !runHasGlyph) fallback = fallbackPaint(paint);
                x = drawRun(canvas, text, runStart, i, x, y, runHasGlyph ? paint : fallback);
                runStart = i;
            }
            runHasGlyph = hasGlyph;
            i = next;
        }
        // Draws the last run; an empty text skips this because the loop never ran.
        if (runStart < text.length()) {
            if (fallback == null && !runHasGlyph) fallback = fallbackPaint(paint);
            drawRun(canvas, text, runStart, text.length(), x, y, runHasGlyph ? paint : fallback);
        }
    }

    private static float drawRun(Canvas canvas, String text, int start, int end, float x, float y, Paint paint) {
        canvas.drawText(text, start, end, x, y, paint);
        // The run is measured in the paint it was drawn with, so the next run starts right where
        // this one ends.
        return x + paint.measureText(text, start, end);
    }

    private static Paint fallbackPaint(Paint paint) {
        Paint p = new Paint(paint);
        p.setTypeface(Typeface.DEFAULT);
        return p;
    }
}
