package de.brilaro.image_decoder;

import android.graphics.Bitmap;

/**
 * What a decode gives: the bitmap (null when only the meta data was asked for) and the size of the
 * original image as {width, height}, after EXIF rotation when that was applied.
 */
public class DecoderOutput {
	public final Bitmap bitmap;
	public final int[] originalDimensions;

	public DecoderOutput(Bitmap bitmap, int[] originalDimensions) {
		this.bitmap = bitmap;
		this.originalDimensions = originalDimensions;
	}
}
