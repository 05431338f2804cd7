package com.brilaro.wdg.ffmpeg;

/**
 * Where video files are re-encoded: the platform's recoder factory, set once by the app.
 */
public final class MediaFileFactory {
    private static volatile VideoRecoderFactory sDefault;

    private MediaFileFactory() {
    }

    /**
     * Makes the recoders that turn a video into one of given frame size and bit rate.
     */
    public interface VideoRecoderFactory {
    }

    public static void setDefaultVideoRecoderFactory(VideoRecoderFactory factory) {
        sDefault = factory;
    }

    /**
     * The factory the app set, null before.
     */
    public static VideoRecoderFactory getDefaultVideoRecoderFactory() {
        return sDefault;
    }
}
