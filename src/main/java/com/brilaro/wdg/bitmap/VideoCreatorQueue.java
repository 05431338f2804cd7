/*
 * Reads video metadata and frames with MediaMetadataRetriever, either queued on a single-thread
 * executor (getFrames) or on the caller's thread (decodeVDO, decodeVideoInfo). Each path first
 * gets a file from localFile, which uses the entry's local file or copies its data into a
 * temporary file. It then opens a retriever, reads duration and size with info, and takes frames
 * with frame. A finally block releases the retriever and deletes any temporary copy, and runtime
 * failures while reading are reported as Corrupted errors.
 */
package com.brilaro.wdg.bitmap;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.DecErrType;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.VideoInfo;

import de.brilaro.wdg.android.AndroidBitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import std.Procedure;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandle;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.Id;

/**
 * Takes frames and information of videos with Android's MediaMetadataRetriever, one video after the
 * other on a queue thread.
 */
public class VideoCreatorQueue<T> {
    private final IGraphics mGraphics;
    /**
     * A single-thread executor runs queued videos one at a time, in the order they were submitted.
     */
    private final ExecutorService mQueue = Executors.newSingleThreadExecutor();

    public VideoCreatorQueue(IGraphics graphics) {
        mGraphics = graphics;
    }

    /**
     * Where in a video a frame is: a fraction of its length (0..1) or a time in milliseconds.
     */
    public static class VideoFrameIndex {
        public enum IndexType {
            FRACTION,
            MILLISECONDS
        }

        private final IndexType mType;
        private final double mValue;

        public VideoFrameIndex(IndexType type, double value) {
            mType = type;
            mValue = value;
        }

        public static VideoFrameIndex fromFraction(double fraction) {
            return new VideoFrameIndex(IndexType.FRACTION, fraction);
        }

        /**
         * Converts the index to the microseconds getFrameAtTime expects: a fraction is clamped to
         * 0..1 and multiplied by the duration, and a millisecond value is used as given; fraction
         * 0.25 of an 8000 ms video gives 2000 ms, returned as 2000000.
         */
        long toMicros(long durationMs) {
            double ms = mType == IndexType.FRACTION ? Math.max(0, Math.min(1, mValue)) * durationMs : mValue;
            return (long) (ms * 1000);
        }
    }

    /**
     * A frame of a video with the video's information.
     */
    public static class VideoFrame {
        private final VideoInfo mInfo;
        private final IBitmap mBuffer;

        public VideoFrame(VideoInfo info, IBitmap buffer) {
            mInfo = info;
            mBuffer = buffer;
        }

        public VideoInfo getInfo() {
            return mInfo;
        }

        public IBitmap getBuffer() {
            return mBuffer;
        }
    }

    /**
     * Queues the video of the dto: reports its information, then each frame at the scale, each to its
     * callback, from the queue thread.
     */
    public void getFrames(DSHandle handle, DTO dto, List<VideoFrameIndex> indices, Scale scale,
                          Procedure<Result<VideoInfo, DecErr>> onInfo, Procedure<Result<VideoFrame, DecErr>> onFrame) {
        // The task runs on the queue thread, so both callbacks are invoked there and not on the
        // caller's thread.
        mQueue.submit(() -> {
            Result<File, DecErr> file = localFile(handle, dto);
            // When no file can be had, only onInfo is called; no frame callback follows.
            if (file.hasErr()) {
                onInfo.apply(Result.err(file.getErr()));
                return;
            }
            MediaMetadataRetriever r = new MediaMetadataRetriever();
            boolean infoSent = false;
            try {
                r.setDataSource(file.get().getAbsolutePath());
                Result<VideoInfo, DecErr> info = info(r);
                // The flag is set before onInfo runs, so any later exception, including one thrown
                // by a callback, goes to onFrame and onInfo is not called a second time.
                infoSent = true;
                onInfo.apply(info);
                if (info.hasErr()) {
                    return;
                }
                for (VideoFrameIndex index : indices) {
                    // Checking the interrupt flag between frames lets an interrupt of the queue
                    // thread stop the remaining frames.
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    Result<IBitmap, DecErr> frame = frame(mGraphics, r, info.get(), index, scale);
                    // A frame error is passed on and the loop moves to the next index, so onFrame
                    // is called once per index unless an interrupt or an exception ends the loop.
                    onFrame.apply(frame.hasErr() ? Result.err(frame.getErr()) : Result.ok(new VideoFrame(info.get(), frame.get())));
                }
            } catch (RuntimeException e) {
                if (infoSent) {
                    onFrame.apply(Result.err(new DecErr(DecErrType.Corrupted, e)));
                } else {
                    onInfo.apply(Result.err(new DecErr(DecErrType.Corrupted, e)));
                }
            } finally {
                // Runs on every exit once the file was obtained, including the early returns.
                release(r);
                deleteCopy(dto, file.get());
            }
        });
    }

    /**
     * The frame of the dto's video at the index, scaled.
     */
    public static Result<IBitmap, DecErr> decodeVDO(IGraphics graphics, DSHandle handle, DTO dto, VideoFrameIndex index, Scale scale) {
        Result<File, DecErr> file = localFile(handle, dto);
        if (file.hasErr()) {
            return Result.err(file.getErr());
        }
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(file.get().getAbsolutePath());
            Result<VideoInfo, DecErr> info = info(r);
            // Same info and frame steps as getFrames, but on the caller's thread, returning the
            // first error.
            return info.hasErr() ? Result.err(info.getErr()) : frame(graphics, r, info.get(), index, scale);
        } catch (RuntimeException e) {
            return Result.err(new DecErr(DecErrType.Corrupted, e));
        } finally {
            release(r);
            deleteCopy(dto, file.get());
        }
    }

    public static Result<VideoInfo, DecErr> decodeVideoInfo(DSHandle handle, Id id) {
        // This variant starts from an id, so it loads the dto first; a data source error is
        // converted and tagged with the id.
        Result<DTO, DSErr> dto = DS.get(handle, id);
        if (dto.hasErr()) {
            return Result.err(DecErr.fromDataSource(dto.getErr()).enrichErr(id));
        }
        Result<File, DecErr> file = localFile(handle, dto.get());
        if (file.hasErr()) {
            return Result.err(file.getErr());
        }
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(file.get().getAbsolutePath());
            return info(r);
        } catch (RuntimeException e) {
            return Result.err(new DecErr(DecErrType.Corrupted, e));
        } finally {
            release(r);
            deleteCopy(dto.get(), file.get());
        }
    }

    private static Result<VideoInfo, DecErr> info(MediaMetadataRetriever r) {
        // A missing duration, width or height means the file is treated as not a video.
        String duration = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String w = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String h = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        if (duration == null || w == null || h == null) {
            return Result.err(new DecErr(DecErrType.Corrupted, "not a video"));
        }
        // A parse failure throws NumberFormatException, which the callers catch as a
        // RuntimeException and report as Corrupted.
        return Result.ok(new VideoInfo(new Dimension(Integer.parseInt(w), Integer.parseInt(h)),
                new Scalar<>(Long.parseLong(duration), Scalar.UnitTime.MILLISECONDS)));
    }

    private static Result<IBitmap, DecErr> frame(IGraphics graphics, MediaMetadataRetriever r, VideoInfo info, VideoFrameIndex index, Scale scale) {
        long durationMs = info.getLength().getAs(Scalar.UnitTime.MILLISECONDS).longValue();
        // OPTION_CLOSEST_SYNC takes the sync frame nearest the requested time, so the frame can
        // lie somewhat off that time.
        Bitmap frame = r.getFrameAtTime(index.toMicros(durationMs), MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        if (frame == null) {
            return Result.err(new DecErr(DecErrType.Corrupted, "no frame at " + index.toMicros(durationMs) + " us"));
        }
        // The scale maps the frame's own size to the target size, and the bitmap is rescaled with
        // filtering only when that size changes.
        Dimension size = scale.apply(new Dimension(frame.getWidth(), frame.getHeight()));
        if (size.getWidth() != frame.getWidth() || size.getHeight() != frame.getHeight()) {
            frame = Bitmap.createScaledBitmap(frame, size.getWidth(), size.getHeight(), true);
        }
        return Result.ok(AndroidBitmap.wrap(frame));
    }

    // the video as a file: its local file, else a copy of its data in a temporary file
    private static Result<File, DecErr> localFile(DSHandle handle, DTO dto) {
        // The local file is used only if it exists as a regular file; otherwise the data is
        // streamed from the data source by id.
        File local = dto.get(DTLocalFile.class, null);
        if (local != null && local.isFile()) {
            return Result.ok(local);
        }
        Id id = dto.get(DTId.class, null);
        if (id == null) {
            return Result.err(new DecErr(DecErrType.DataSource, "no data for " + dto));
        }
        Result<File, DSErr> copy = DS.read(handle, id, in -> {
            // deleteOnExit covers the case where deleteCopy is never reached.
            File f = File.createTempFile("video", ".tmp");
            f.deleteOnExit();
            try (OutputStream out = new FileOutputStream(f)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) >= 0) {
                    out.write(buf, 0, n);
                }
            }
            return Result.ok(f);
        });
        return copy.hasErr() ? Result.err(DecErr.fromDataSource(copy.getErr()).enrichErr(id)) : Result.ok(copy.get());
    }

    // deletes the file if it is a temporary copy and not the dto's local file
    private static void deleteCopy(DTO dto, File file) {
        // Comparing with the dto's local file keeps the original from being deleted, so only a
        // temporary copy is removed.
        if (!file.equals(dto.get(DTLocalFile.class, null))) {
            file.delete();
        }
    }

    private static void release(MediaMetadataRetriever r) {
        try {
            // Errors from release are ignored, so cleanup in finally never replaces the result or
            // exception of the read.
            r.release();
        } catch (IOException | RuntimeException ignored) {
        }
    }
}
