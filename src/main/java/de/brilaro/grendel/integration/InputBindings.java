package de.brilaro.grendel.integration;

import de.brilaro.grendel.Context;

/**
 * Allows to bind input to a compiled shader input. Bitmaps and their sizes are looked up
 * by a logical ID.
 *
 */
public interface InputBindings {
    void bindTo(Context context);
	Input getBitmap(String uid, double[] srcUV, double[] dstUV);
	/**
	 * The method returns nothing, so results go into the caller's size array.
	 */
	void getBitmapSize(String uid, int[] size);
	void delete();
}
