/*
 * Fits an image inside a fixed width and height box. It reads the image info for the rotated size,
 * computes one uniform scale, has the loader decode near that size, and redraws the result when
 * its pixel size differs from the target. Every failure comes back as a result with one decoder
 * error and no bitmap.
 */
package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.UtilBitmap;

import java.util.Collections;

import std.Result;
import std.datasource.DSHandle;
import std.datasource.abstractions.dao.Id;

/**
 * Makes bitmaps that fit inside a box: the image scaled uniformly to the largest size inside it.
 */
public class BitmapLookAndFeelFactory implements BitmapLookAndFeel {
    private final IGraphics mGraphics;
    private final int mWidth;
    private final int mHeight;

    private BitmapLookAndFeelFactory(IGraphics graphics, int width, int height) {
        mGraphics = graphics;
        mWidth = width;
        mHeight = height;
    }

    public static BitmapLookAndFeelFactory fitInside(IGraphics graphics, int width, int height) {
        return new BitmapLookAndFeelFactory(graphics, width, height);
    }

    @Override
    public AdvancedBitmapResult execute(DSHandle handle, Id id, StandardBitmapLoader loader) {
        Result<ImageInfo, DecErr> info = UtilBitmap.decodeInfo(mGraphics, handle, id);
        if (info.hasErr()) {
            return new AdvancedBitmapResult(null, Collections.singletonList(info.getErr()));
        }
        float w = info.get().getRotatedSize().getWidth();
        float h = info.get().getRotatedSize().getHeight();
        // Taking the smaller ratio keeps both sides inside the box; for a 4000x3000 image and a
        // 400x400 box, f is min(0.1, 0.1333) = 0.1, giving 400x300.
        float f = Math.min(mWidth / w, mHeight / h);
        // Clamping to 1 keeps a very thin image from rounding to a side of zero pixels.
        int tw = Math.max(1, Math.round(w * f));
        int th = Math.max(1, Math.round(h * f));
        Result<IBitmap, DecErr> r = loader.load(mGraphics, handle, id, tw, th);
        if (r.hasErr()) {
            return new AdvancedBitmapResult(null, Collections.singletonList(r.getErr()));
        }
        IBitmap bmp = r.get();
        if (bmp.getWidth() != tw || bmp.getHeight() != th) {
            // the decoded size can be a pixel off the box after rounding
            IBitmap exact = mGraphics.createBitmap(tw, th);
            ICanvas c = mGraphics.createCanvas(exact);
            IPaint p = mGraphics.createPaint();
            p.setFilterBitmap(true);
            c.scale(tw / (float) bmp.getWidth(), th / (float) bmp.getHeight());
            c.drawBitmap(bmp, 0, 0, p);
            // The decoded bitmap is destroyed once it has been drawn into the exact copy, so only
            // the exact one is returned.
            bmp.destroy();
            bmp = exact;
        }
        return new AdvancedBitmapResult(bmp, null);
    }
}
