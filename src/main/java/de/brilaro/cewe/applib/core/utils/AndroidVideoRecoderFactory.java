package de.brilaro.cewe.applib.core.utils;

import android.content.Context;

import com.brilaro.wdg.ffmpeg.MediaFileFactory;

/**
 * The app's video recoder factory, on the platform's codecs of the given context. Nothing in the
 * app asks it for a recoder yet.
 */
public class AndroidVideoRecoderFactory implements MediaFileFactory.VideoRecoderFactory {
	private final Context mContext;

	public AndroidVideoRecoderFactory(Context context) {
		mContext = context.getApplicationContext();
	}
}
