package com.brilaro.wdg.filter;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.skia.SkiaGraphics;

import java.util.List;

import std.Result;
import std.datasource.DSHandle;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * Runs a list of filters over a bitmap. The size of the original image lets each filter scale its
 * settings, which are given for the original, to the bitmap it gets.
 */
public class FilterStack {
    private final Dimension mOrigin;
    private volatile boolean mDestroyed;

    private FilterStack(Dimension origin) {
        mOrigin = origin;
    }

    public static FilterStack createWithOriginDimension(Dimension origin) {
        return new FilterStack(origin);
    }

    /**
     * The origin is the image of the dto, as stored or as decoded from its data.
     */
    public static FilterStack createWithOrigin(DSHandle handle, DTO image) {
        Dimension d = UtilBitmap.getRotatedDimension(image);
        if (d == null) {
            Id id = image.get(DTId.class, null);
            Result<ImageInfo, DecErr> info = UtilBitmap.decodeInfo(SkiaGraphics.getInstance(), handle, id);
            d = info.get().getRotatedSize();
        }
        return new FilterStack(d);
    }

    /**
     * The factor from the original's pixels to the bitmap's.
     */
    public float scaleFor(IBitmap bitmap) {
        return Math.min(bitmap.getWidth() / (float) mOrigin.getWidth(), bitmap.getHeight() / (float) mOrigin.getHeight());
    }

    public void prepare(List<? extends FilterSettings> settings, IBitmap bitmap) throws InterruptedException {
        for (FilterSettings s : settings) {
            check(s);
            ImageFilterFactory.filterFor(s).prepare(this, s, bitmap);
        }
    }

    public void run(List<? extends FilterSettings> settings, IBitmap bitmap) throws InterruptedException {
        for (FilterSettings s : settings) {
            check(s);
            ImageFilterFactory.filterFor(s).run(this, s, bitmap);
        }
    }

    /**
     * Ends the stack; it runs no filter afterwards.
     */
    public void destroy() {
        mDestroyed = true;
    }

    private void check(FilterSettings s) throws InterruptedException {
        if (mDestroyed) {
            throw new IllegalStateException("filter stack destroyed before " + s);
        }
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }
}
