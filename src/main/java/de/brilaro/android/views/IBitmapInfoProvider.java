package de.brilaro.android.views;

import android.content.Context;

import de.brilaro.android.core.ui.dialogs.ISourceNameProvider;

import std.Err;

/**
 * Tells the user about an image that could not be shown, when they tap its info button.
 */
public interface IBitmapInfoProvider {

	/**
	 * True when this provider handled the error; retry loads the image again.
	 */
	boolean onClickedInfo(Context context, Err<?> err, ISourceNameProvider imageSource, Runnable retry);
}
