package de.brilaro.android.sourcemanager;

import android.content.Context;

import de.brilaro.android.core.ui.dialogs.ISourceNameProvider;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.views.IBitmapInfoProvider;

import std.Err;
import std.Optional;

/**
 * Shows the error of an image that failed to load in the error dialog, whose retry loads it again
 * (and lets the user sign in again where the source refused).
 */
public class BmpInfoProvider_Err implements IBitmapInfoProvider {
	private final ContextProvider mContextProvider;

	public BmpInfoProvider_Err(ContextProvider contextProvider) {
		mContextProvider = contextProvider;
	}

	@Override
	public boolean onClickedInfo(Context context, Err<?> err, ISourceNameProvider imageSource, Runnable retry) {
		Dlg.fixShowError(mContextProvider.getContext(), err, retry, dsFixed -> {
			if (dsFixed) {
				retry.run();
			}
		}, Optional.some(imageSource));
		return true;
	}
}
