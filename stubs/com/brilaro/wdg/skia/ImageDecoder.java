// Stands in for the maker's Skia image decoder front: image information comes from the default
// decoder the app sets (AndroidImageDecoder).
package com.brilaro.wdg.skia;

import com.brilaro.wdg.ImageInfo;

import java.io.File;

public abstract class ImageDecoder {
	private static volatile ImageDecoder sDefault;

	public static void setDefaultDecoder(ImageDecoder decoder) {
		sDefault = decoder;
	}

	/**
	 * The size and EXIF values of the image file, through the default decoder.
	 */
	public static ImageInfo decodeInfo(File file) {
		ImageDecoder d = sDefault;
		if (d == null) {
			throw new IllegalStateException("no default decoder set");
		}
		return d.info(file);
	}

	protected abstract ImageInfo info(File file);
}
