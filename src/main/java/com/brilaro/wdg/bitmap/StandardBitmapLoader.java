package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;

import std.Result;
import std.datasource.DSHandle;
import std.datasource.abstractions.dao.Id;

/**
 * How a look and feel gets the bitmap of an image.
 */
public enum StandardBitmapLoader {
    /**
     * Decodes the original image at the size asked for.
     */
    EXACT;

    /**
     * The image decoded so that it covers width x height, keeping its aspect.
     */
    public Result<IBitmap, DecErr> load(IGraphics graphics, DSHandle handle, Id id, int width, int height) {
        return UtilBitmap.decodeBitmap(graphics, handle, id, Scale.scaleToFitOutside(width, height));
    }
}
