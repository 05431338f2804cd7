package com.brilaro.wdg;

import de.brilaro.android_native.vut_jni.vec2i;
import de.brilaro.io_binding.NativeInput;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import std.datasource.DSHandle;
import std.datasource.abstractions.dao.Id;

/**
 * Defines WDG/NX specific graphics operations, independent of the underlying platform.
 */
@SuppressWarnings("unused")
public interface IGraphics {

    public IBitmap createBitmap(int width, int height);

    public IBitmap createBitmap(int width, int height, PixelFormat pixelFormat);

    public IBitmap decodeFile(File pathName) throws DecodingException;

    public IBitmap decodeStream(InputStream inputStream);

    public IBitmap decodeStream(InputStream inputStream, ImageDecoderOptions opts) throws DecodingException;

    public void encodeFile(IBitmap src, File file, IImageFormat format, int quality) throws EncodingException;

    public void encodeStream(IBitmap src, OutputStream outputStream, IImageFormat format, int quality) throws EncodingException;

    public ICanvas createCanvas(IBitmap bitmap);

    public IMatrix createMatrix();

    public IPaint createPaint();

    public IPath createPath();

    public IColorMatrixColorFilter createColorMatrixColorFilter(float[] cmDefinition);

    public IXfermode createXfermode(IXfermode.Mode mode);

    public IShader createLinearGradient(float x0, float y0, float x1, float y1, int color0, int color1, IShader.TileMode mode);

    public IShader createRadialGradient(float x, float y, float radius, int centerColor, int edgeColor, IShader.TileMode mode);

    public IShader createBitmapShader(IBitmap bitmap, IShader.TileMode tileX, IShader.TileMode tileY);

    public void loadFFMPEGLibs();

    /**
     * Frees a region reserved by {@link #virtualAlloc(int, int)}.
     * This is a low-level api and should never be used directly.
     */
    public void virtualRelease(final int xtl,
                               final int ytl);

    /**
     * Reserves the given region. Use {@link #virtualRelease(int, int)} to free it again.
     * This is a low-level api and should never be used directly.
     */
    public void virtualAlloc(final int xtl,
                             final int ytl);

    public IBitmap meetImage(
            DSHandle dataSourceHandle,
            Id id,
            int width,
            int height);

    public IBitmap sliceImage(
            DSHandle dataSourceHandle,
            Id id,
            int width,
            int height);

    public FontManager getFontManager();

    /**
     * Extensions are lower case with a leading dot, held in a sorted unmodifiable set. UNKOWN, KTX
     * and ASTC have none, so their set is empty.
     */
    public enum IImageFormat {
        UNKOWN,
        WDYR(".wdyr"),
        BMP(".bmp"),
        GIF(".gif"),
        ICO(".ico"),
        JPEG(".jpg", ".jpeg"),
        PNG(".png"),
        WEBP(".webp"),
        WBMP(".wbmp"),
        PKM(".pkm"),
        /**
         * KTX texture files
         */
        KTX,
        /**
         * ASTC compressed texture files
         */
        ASTC;

        private final Set<String> mExt;

        /**
         * Varargs allow formats without any extension; they get an empty set.
         */
        IImageFormat(String... ext) {
            TreeSet<String> extns = new TreeSet<>();
            for (String e : ext) {
                extns.add(e);
            }

            mExt = Collections.unmodifiableSet(extns);
        }

        public Set<String> getExtensions() {
            return mExt;
        }
    }

    public enum IVideoFormat {
        UNKOWN,
        /**
         * 3GPP File Format (3GP)
         */
        _3GP(".3gp"),
        /**
         * Advanced Systems Format, a Parent of WMA and WMV files
         */
        ASF(".asf", ".wma", ".wmv"),
        /**
         * Audio Video Interleave, developed by Microsoft
         */
        AVI(".avi"),
        /**
         * MPEG-4 Format
         */
        MP4(".mp4", ".m4v"),
        /**
         * Motion Picture Experts Group
         */
        MPEG(".mpeg", ".mpg", ".m2p", ".ps", ".ts"),
        /**
         * BDAV MPEG-2 transport stream
         */
        BDAV(".m2ts"),
        /**
         * Matroska
         */
        MKV(".mkv", ".mk3d", ".mka", ".mks"),
        /**
         * QuickTime File Format
         */
        MOV(".mov", ".qt"),
        /**
         * Ogg container format
         */
        OGG(".ogg"),
        /**
         * Can contain video, audio and subtitles
         */
        WEBM(".webm");

        /**
         * Cached copy of values(), so getByExtension does not allocate an array per call.
         */
        private static final IVideoFormat[] ALL = IVideoFormat.values();
        /**
         * The array keeps the declared order, which decides the winner in getByExtension when
         * several formats match. The set is what callers see.
         */
        private final String[] mExtA;
        private final Set<String> mExt;

        IVideoFormat(String... ext) {
            mExtA = ext;
            TreeSet<String> extns = new TreeSet<>();
            for (String e : ext) {
                extns.add(e);
            }

            mExt = Collections.unmodifiableSet(extns);
        }

        public Set<String> getExtensions() {
            return mExt;
        }


        /**
         * The input is lower-cased and matched by suffix, so full file names work: "Clip.MP4"
         * gives MP4. A null input or no match returns null. Formats are tried in declaration
         * order.
         */
        public static IVideoFormat getByExtension(String ext) {

            if (ext == null) {
                return null;
            }

            String tmp = ext.toLowerCase();

            for (IVideoFormat format : ALL) {
                for (String e : format.mExtA) {
                    if (tmp.endsWith(e)) {
                        return format;
                    }
                }
            }

            return null;

        }
    }

    /**
     * Source of encoded image data for a single image.
     */
    public interface ImageDataAccessor {
        /**
         * Note, that the same physical image (file) may produce several different images, based on the scaling and/or
         * orientation, thus making it still unique. Thus base the id always on more than the physical image content.
         */
        public String getUniqueId();

        /**
         * The timestamp of the data. The timestamp is an indication of the version of the original image.
         */
        public long getTimestamp();

        /**
         * Size of the image before any scaling.
         */
        public vec2i originalSize();

        public boolean cacheOriginal();

        public NativeInput getInput(int offset, int size);
    }


}
