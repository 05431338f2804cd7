package de.brilaro.wdg.android;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws the text of an {@link AndroidCanvas} in place of Canvas.drawText, e.g. to show emoji glyphs
 * the typeface lacks.
 */
public interface TextRenderer {

    void drawText(Canvas canvas, String text, float x, float y, Paint paint);
}
