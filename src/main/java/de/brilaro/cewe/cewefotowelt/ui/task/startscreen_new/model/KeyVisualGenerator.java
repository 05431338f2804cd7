/*
 * Renders a drawable resource into a new ARGB_8888 bitmap of exactly the requested width and
 * height by drawing the drawable over the whole bitmap area. Every failure surfaces as an
 * exception rather than a null result: a cancelled thread raises InterruptedException, and a bad
 * size or an unresolvable resource raises DecodingException.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Renders a key visual (a drawable resource) into a bitmap of the size asked for.
 */
public class KeyVisualGenerator {

    public static class DecodingException extends Exception {
        public DecodingException(String message) {
            super(message);
        }
    }

    private final int mDrawableRes;

    public KeyVisualGenerator(int drawableRes) {
        mDrawableRes = drawableRes;
    }

    public Bitmap loadBitmap(Context context, int width, int height) throws DecodingException, InterruptedException {
        // Thread.interrupted() also clears the flag, so a load that was cancelled before it
        // started stops before any allocation.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        // Bitmap.createBitmap rejects zero or negative sizes with an unchecked exception, so a
        // 0x300 request is turned into the checked DecodingException here.
        if (width <= 0 || height <= 0) {
            throw new DecodingException("empty size " + width + "x" + height);
        }
        Drawable drawable = ContextCompat.getDrawable(context, mDrawableRes);
        if (drawable == null) {
            throw new DecodingException("no key visual " + mDrawableRes);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The bounds span the full bitmap, so the drawable is scaled to fill it; a 200x100 request
        // draws it across all 200x100 pixels.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
