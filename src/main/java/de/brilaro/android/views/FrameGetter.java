/*
 * Serves chosen frames of a video from a data source pool as slide-show frames. The constructor
 * resolves the video's record once, and each getFrame call decodes the frame at the stored frame
 * index through VideoCreatorQueue, scaled to cover the requested size. Decoded bitmaps are kept
 * per index, so later cached requests reuse them. getFrame is synchronized, so the map of decoded
 * frames is never used by two calls at once.
 */
package de.brilaro.android.views;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.bitmap.VideoCreatorQueue;

import de.brilaro.wdg.android.AndroidGraphics;

import java.util.HashMap;
import java.util.Map;

import std.Err;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * Frame getters of the slide shows.
 */
public final class FrameGetter {

	private FrameGetter() {
	}

	/**
	 * The frames of a video at the given places, each shown for the same time.
	 */
	public static class FramesFromVideo implements ViewSlideShow.FrameGetter {
		private final DataSourcePool mPool;
		private final DTO mVideo;
		private final int mFrameDurationMs;
		private final VideoCreatorQueue.VideoFrameIndex[] mIndices;
		private final IBitmap mPlaceholder;
		private final Map<Integer, IBitmap> mDecoded = new HashMap<>();

		/**
		 * @param placeholder shown for a frame the video doesn't give
		 */
		public FramesFromVideo(DataSourcePool pool, Id video, int frameDurationMs, VideoCreatorQueue.VideoFrameIndex[] indices,
							   IBitmap placeholder) throws Err.ErrException {
			Result<DTO, DSErr> dto = DS.get(pool, video);
			if (dto.hasErr()) {
				// A failed lookup fails the construction, so every instance holds a resolved
				// video.
				throw new Err.ErrException(dto.getErr(), 0);
			}
			mPool = pool;
			mVideo = dto.get();
			mFrameDurationMs = frameDurationMs;
			mIndices = indices;
			mPlaceholder = placeholder;
		}

		@Override
		public int getFrameCount() {
			return mIndices.length;
		}

		@Override
		public synchronized Frame getFrame(int index, boolean cached, int width, int height) throws Err.ErrException {
			// An index outside the frames gives the placeholder instead of failing; with three
			// indices, index 3 or -1 shows it.
			if (index < 0 || index >= mIndices.length) {
				return new Frame(mPlaceholder, mFrameDurationMs);
			}
			// A request without cached decodes again and replaces the stored bitmap for that
			// index.
			IBitmap bitmap = cached ? mDecoded.get(index) : null;
			if (bitmap == null) {
				Result<IBitmap, DecErr> frame = VideoCreatorQueue.decodeVDO(AndroidGraphics.getInstance(), mPool, mVideo, mIndices[index],
						width > 0 && height > 0 ? Scale.scaleToFitOutside(width, height) : Scale.none());
				if (frame.hasErr()) {
					throw new Err.ErrException(frame.getErr(), 0);
				}
				bitmap = frame.get();
				mDecoded.put(index, bitmap);
			}
			return new Frame(bitmap, mFrameDurationMs);
		}
	}
}
