/*
 * Holds mutable settings passed to the native image decoder. Each setter stores one field and
 * returns this so calls chain. The defaults are a full decode at scale 1 with linear fine scaling,
 * with EXIF rotation and the colour profile applied.
 */
package de.brilaro.image_decoder;

import android.graphics.Bitmap;

public class DecoderOptions {
    
    public enum FineScale {
        None, //no fine scaling, might fall back to scale 1
        Nearest,
        Linear,
        Box
    }
    
    public boolean onlyMeta = false;
    public int[] ltrbRegionOfInterest = null;
    public float scale = 1;
    /**
     * Linear is the fine scaling used unless a caller picks another.
     */
    public FineScale fineScale = FineScale.Linear;
    public boolean applyExifRotation = true;
    public boolean applyColorProfile = true;
    public Bitmap outputBitmap = null;
    
    public DecoderOptions onlyMeta(boolean value) {
        onlyMeta = value;
        return this;
    }
    
    public DecoderOptions roi(int l, int t, int r, int b) {
        // Stores the four edges in left, top, right, bottom order, matching the field name; a new
        // array replaces any earlier region.
        ltrbRegionOfInterest = new int[]{l, t, r, b};
        return this;
    }
    
    public DecoderOptions scale(float value) {
        scale = value;
        return this;
    }
    
    public DecoderOptions fineScale(FineScale value) {
        fineScale = value;
        return this;
    }
    
    public DecoderOptions applyExifRotation(boolean value) {
        applyExifRotation = value;
        return this;
    }
    
    public DecoderOptions applyColorProfile(boolean value) {
        applyColorProfile = value;
        return this;
    }
    
    public DecoderOptions outputBitmap(Bitmap value) {
        outputBitmap = value;
        return this;
    }
}
