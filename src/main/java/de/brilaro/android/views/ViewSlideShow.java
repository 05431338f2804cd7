package de.brilaro.android.views;

import com.brilaro.wdg.IBitmap;

import std.Err;

/**
 * The frames a slide show shows one after the other.
 */
public final class ViewSlideShow {

	private ViewSlideShow() {
	}

	/**
	 * Gives the frames of a slide show, e.g. of a video.
	 */
	public interface FrameGetter {

		/**
		 * A frame and how long it shows.
		 */
		class Frame {
			public final IBitmap bitmap;
			public final int durationMs;

			public Frame(IBitmap bitmap, int durationMs) {
				this.bitmap = bitmap;
				this.durationMs = durationMs;
			}
		}

		int getFrameCount();

		/**
		 * The frame of the index at about the size; with cached a frame decoded before may be given.
		 */
		Frame getFrame(int index, boolean cached, int width, int height) throws Err.ErrException;
	}
}
