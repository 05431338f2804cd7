/*
 * Reads a whole video into memory, pulls up to three frames from it with MediaMetadataRetriever on
 * the given executor, then cycles through them on the main thread with a runnable that posts
 * itself again. mVideo marks the current request, and a finished decode whose id no longer matches
 * is dropped. The cycle continues only while the view is attached; attaching restarts it and
 * detaching stops it.
 */
package de.brilaro.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import de.brilaro.core.concurrent.ListeningExecutorService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * Shows a video as a slide show of a few of its frames (at 0, 1/3 and 2/3 of its length), one
 * after the other every two seconds. The frames are decoded in the background.
 */
public class ViewVideo extends ViewImage2 {
	/**
	 * Fractions of the duration in microseconds; a 9 s video gives frames at 0 s, 2.97 s and 5.94
	 * s.
	 */
	private static final double[] FRAME_FRACTIONS = {0d, .33d, .66d};
	private static final long FRAME_DURATION_MS = 2000;

	private final Handler mMain = new Handler(Looper.getMainLooper());
	private final List<Bitmap> mFrames = new ArrayList<>();
	/**
	 * Starts at -1, so the first step of mNextFrame lands on 0.
	 */
	private int mCurrentFrameIndex = -1;
	private Id mVideo;
	private final Runnable mNextFrame = new Runnable() {
		@Override
		public void run() {
			if (mFrames.isEmpty()) {
				return;
			}
			// Wraps around; with three frames, index 2 steps to 0.
			mCurrentFrameIndex = (mCurrentFrameIndex + 1) % mFrames.size();
			setImage(mFrames.get(mCurrentFrameIndex));
			// A single frame is shown once and not posted again; a detached view stops here until
			// onAttachedToWindow posts again.
			if (mFrames.size() > 1 && isAttachedToWindow()) {
				mMain.postDelayed(this, FRAME_DURATION_MS);
			}
		}
	};

	public ViewVideo(Context context) {
		super(context);
	}

	/**
	 * The index of the frame shown, -1 before the first frame is decoded.
	 */
	public int getCurrentFrameIndex() {
		return mCurrentFrameIndex;
	}

	/**
	 * Decodes the frames of the video on the executor and starts showing them.
	 */
	public void setVideoAsync(DataSourcePool pool, Id id, ListeningExecutorService exec) {
		mVideo = id;
		// Stops the old cycle and drops its frames before the new decode, so old frames never show
		// for the new id.
		mMain.removeCallbacks(mNextFrame);
		mFrames.clear();
		mCurrentFrameIndex = -1;
		// Clears the image and cancels any pending load of the base view.
		setImage((Bitmap) null);
		exec.submit((Runnable) () -> {
			List<Bitmap> frames = decodeFrames(pool, id);
			mMain.post(() -> {
				// A later call has replaced mVideo, so this result is stale; a repeated call with
				// an equal id still accepts it.
				if (!id.equals(mVideo)) {
					return;
				}
				// Removes any queued step first, so only one self-posting chain runs.
				mMain.removeCallbacks(mNextFrame);
				mFrames.clear();
				mFrames.addAll(frames);
				mNextFrame.run();
			});
		});
	}

	private static List<Bitmap> decodeFrames(DataSourcePool pool, Id id) {
		List<Bitmap> frames = new ArrayList<>();
		Result<byte[], DSErr> bytes = DS.read(pool, id, in -> {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[64 * 1024];
			int n;
			// Stops at end of stream; a read of zero bytes also ends the copy.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return Result.ok(out.toByteArray());
		});
		// A read error gives no frames; mNextFrame then returns at once and the cleared image
		// stays.
		if (bytes.hasErr()) {
			return frames;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(new BytesDataSource(bytes.get()));
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// The metadata gives milliseconds, and getFrameAtTime takes microseconds; without a
			// duration, all three frames are taken at time 0.
			long durationUs = duration != null ? Long.parseLong(duration) * 1000 : 0;
			for (double fraction : FRAME_FRACTIONS) {
				Bitmap frame = retriever.getFrameAtTime((long) (durationUs * fraction));
				// Frames the retriever cannot give are skipped, so the list may hold fewer than
				// three.
				if (frame != null) {
					frames.add(frame);
				}
			}
		} catch (RuntimeException e) {
			// not a video the platform can decode: no frames
		} finally {
			try {
				retriever.release();
			} catch (Exception ignored) {
			}
		}
		return frames;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mMain.removeCallbacks(mNextFrame);
		// Waits a full period before the next frame, so the frame shown keeps its time; with one
		// frame there is nothing to cycle.
		if (mFrames.size() > 1) {
			mMain.postDelayed(mNextFrame, FRAME_DURATION_MS);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mMain.removeCallbacks(mNextFrame);
	}

	private static final class BytesDataSource extends MediaDataSource {
		private final byte[] mBytes;

		BytesDataSource(byte[] bytes) {
			mBytes = bytes;
		}

		@Override
		public int readAt(long position, byte[] buffer, int offset, int size) {
			// At or past the end, -1 tells the media framework there is no more data.
			if (position >= mBytes.length) {
				return -1;
			}
			// Capped at what remains; with 100 bytes, position 90 and size 64, it copies 10.
			int n = (int) Math.min(size, mBytes.length - position);
			System.arraycopy(mBytes, (int) position, buffer, offset, n);
			return n;
		}

		@Override
		public long getSize() {
			return mBytes.length;
		}

		@Override
		public void close() {
		}
	}
}
