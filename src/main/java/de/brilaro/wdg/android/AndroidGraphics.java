/*
 * Implements IGraphics for Android as one shared instance. It creates the toolkit's bitmaps,
 * canvases, paints, paths, shaders and filters as thin wrappers over android.graphics objects. It
 * decodes images through the native ImageDecoder after reading the whole input into memory.
 * Through ImageCache it serves fitted or cropped images of data-source items, whose bytes reach
 * the cache via an ImageDataAccessor adapted by makeCacheAccessor. It also keeps the font manager
 * seeded with the platform families, the optional text renderer used by AndroidCanvas, and a set
 * of reserved virtual regions.
 */
package de.brilaro.wdg.android;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.brilaro.wdg.DecodingException;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.EncodingException;
import com.brilaro.wdg.FontManager;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IColorMatrixColorFilter;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IPath;
import com.brilaro.wdg.IShader;
import com.brilaro.wdg.IXfermode;
import com.brilaro.wdg.ImageDecoderOptions;
import com.brilaro.wdg.PixelFormat;
import com.brilaro.wdg.Scale;

import de.brilaro.android_native.vut_jni.vec2i;
import de.brilaro.image_cache.ImageCache;
import de.brilaro.image_decoder.DecoderOptions;
import de.brilaro.image_decoder.DecoderOutput;
import de.brilaro.image_decoder.ImageDecoder;
import de.brilaro.io_binding.MemBuffer;
import de.brilaro.io_binding.NativeInput;
import de.brilaro.sohandler.SoContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandle;
import std.datasource.abstractions.dao.Id;

/**
 * The {@link IGraphics} of the Android platform: bitmaps, canvas and paint of android.graphics,
 * decoding and encoding through the image decoder, thumbnails through the image cache.
 */
public class AndroidGraphics implements IGraphics {
    /**
     * Created eagerly when the class loads, so the font manager is filled before any caller gets
     * the instance.
     */
    private static final AndroidGraphics INSTANCE = new AndroidGraphics();

    private final FontManager mFontManager = new FontManager();
    /**
     * Reserved regions, each keyed by its top-left corner packed into one long.
     */
    private final Set<Long> mVirtualRegions = new HashSet<>();
    private File mTemporaryFolder;
    /**
     * Volatile because it may be set on one thread while canvases on other threads read it.
     */
    private volatile TextRenderer mTextRenderer;

    private AndroidGraphics() {
        // the platform's families, until fonts are added
        String[] families = {"sans-serif", "serif", "monospace"};
        for (String family : families) {
            for (FontStyle.Weight weight : new FontStyle.Weight[]{FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Weight.BOLD_WEIGHT}) {
                for (FontStyle.Slant slant : FontStyle.Slant.values()) {
                    // Registers each of the three families in normal and bold weight, once for
                    // every slant value. Bold plus italic gives BOLD_ITALIC, bold alone BOLD,
                    // italic alone ITALIC, and neither gives NORMAL; any slant other than
                    // ITALIC_SLANT counts as upright.
                    boolean bold = weight == FontStyle.Weight.BOLD_WEIGHT;
                    boolean italic = slant == FontStyle.Slant.ITALIC_SLANT;
                    int style = bold ? (italic ? Typeface.BOLD_ITALIC : Typeface.BOLD) : (italic ? Typeface.ITALIC : Typeface.NORMAL);
                    mFontManager.addTypeface(new AndroidTypeface(Typeface.create(family, style), family,
                            new FontStyle(weight, FontStyle.Width.NORMAL_WIDTH, slant), null));
                }
            }
        }
    }

    public static AndroidGraphics getInstance() {
        return INSTANCE;
    }

    @Override
    public AndroidBitmap createBitmap(int width, int height) {
        // Comes from the bitmap pool, unlike the format overload, which allocates a new Bitmap.
        return AndroidBitmap.create(width, height);
    }

    @Override
    public IBitmap createBitmap(int width, int height, PixelFormat pixelFormat) {
        // GRAY8 and N8 become one-byte ALPHA_8 bitmaps; every other format becomes ARGB_8888.
        Bitmap.Config config = pixelFormat == PixelFormat.GRAY8 || pixelFormat == PixelFormat.N8 ? Bitmap.Config.ALPHA_8 : Bitmap.Config.ARGB_8888;
        return new AndroidBitmap(Bitmap.createBitmap(width, height, config));
    }

    @Override
    public IBitmap decodeFile(File pathName) throws DecodingException {
        // Failures to open or close the file become DecodingException; try-with-resources closes
        // the stream on every path.
        try (InputStream in = new FileInputStream(pathName)) {
            return decodeStream(in, new ImageDecoderOptions());
        } catch (IOException e) {
            throw new DecodingException(e);
        }
    }

    @Override
    public IBitmap decodeStream(InputStream inputStream) {
        return decodeStream(inputStream, new ImageDecoderOptions());
    }

    /**
     * Decodes at the size the options' scale asks for, rotated by the image's EXIF orientation.
     */
    @Override
    public IBitmap decodeStream(InputStream inputStream, ImageDecoderOptions opts) throws DecodingException {
        try {
            // The input is buffered in full so it can be decoded twice: a metadata-only pass for
            // the original size, then the real decode.
            byte[] data = readAll(inputStream);
            DecoderOutput meta = ImageDecoder.decode(new ByteArrayInputStream(data), new DecoderOptions().onlyMeta(true));
            Scale scale = opts.getScale() == null ? Scale.none() : opts.getScale();
            float factor = scale.getFactor(new Dimension(meta.originalDimensions[0], meta.originalDimensions[1]));
            // The factor is capped at 1, so images are only ever shrunk. For a 4000x3000 image and
            // a scale giving 0.25, the decoder is asked for 0.25; for a scale giving 2, it gets 1.
            DecoderOptions options = new DecoderOptions().scale(Math.min(1, factor));
            return AndroidBitmap.wrap(ImageDecoder.decode(new ByteArrayInputStream(data), options).bitmap);
        } catch (IOException | RuntimeException e) {
            // Any I/O or runtime failure leaves as a DecodingException, kept as is when it already
            // is one.
            throw e instanceof DecodingException ? (DecodingException) e : new DecodingException(e);
        }
    }

    @Override
    public void encodeFile(IBitmap src, File file, IImageFormat format, int quality) throws EncodingException {
        try (OutputStream out = new FileOutputStream(file)) {
            encodeStream(src, out, format, quality);
        } catch (IOException e) {
            // Only opening or closing the file reaches this wrapper; EncodingException from
            // encodeStream passes through unchanged.
            throw new EncodingException("cannot write " + file, e);
        }
    }

    @Override
    public void encodeStream(IBitmap src, OutputStream outputStream, IImageFormat format, int quality) throws EncodingException {
        Bitmap.CompressFormat cf;
        // Only PNG, JPEG and WEBP are mapped. PNG, being lossless, ignores quality, while JPEG and
        // WEBP use it.
        switch (format) {
            case PNG:
                cf = Bitmap.CompressFormat.PNG;
                break;
            case JPEG:
                cf = Bitmap.CompressFormat.JPEG;
                break;
            case WEBP:
                cf = Bitmap.CompressFormat.WEBP;
                break;
            default:
                throw new EncodingException("Not supported: " + format);
        }
        // A non-Android source is copied first, and compress returning false is turned into an
        // exception.
        if (!AndroidBitmap.createAndroidBitmap(src).getDelegate().compress(cf, quality, outputStream)) {
            throw new EncodingException("cannot encode " + format);
        }
    }

    @Override
    public ICanvas createCanvas(IBitmap bitmap) {
        // The canvas draws into the bitmap that createAndroidBitmap returns: the same one for an
        // AndroidBitmap, and a pixel copy for any other IBitmap.
        return new AndroidCanvas(new Canvas(AndroidBitmap.createAndroidBitmap(bitmap).getDelegate()));
    }

    @Override
    public IMatrix createMatrix() {
        return new AndroidMatrix();
    }

    @Override
    public IPaint createPaint() {
        return new AndroidPaint();
    }

    @Override
    public IPath createPath() {
        return new AndroidPath();
    }

    @Override
    public IColorMatrixColorFilter createColorMatrixColorFilter(float[] cmDefinition) {
        return new AndroidColorMatrixColorFilter(cmDefinition);
    }

    @Override
    public IXfermode createXfermode(IXfermode.Mode mode) {
        return new AndroidXfermode(mode);
    }

    private static Shader.TileMode tile(IShader.TileMode mode) {
        // Maps by enum name, so a mode without a same-named Shader.TileMode throws
        // IllegalArgumentException.
        return Shader.TileMode.valueOf(mode.name());
    }

    @Override
    public IShader createLinearGradient(float x0, float y0, float x1, float y1, int color0, int color1, IShader.TileMode mode) {
        return new AndroidShader(new LinearGradient(x0, y0, x1, y1, color0, color1, tile(mode)));
    }

    @Override
    public IShader createRadialGradient(float x, float y, float radius, int centerColor, int edgeColor, IShader.TileMode mode) {
        return new AndroidShader(new RadialGradient(x, y, radius, centerColor, edgeColor, tile(mode)));
    }

    @Override
    public IShader createBitmapShader(IBitmap bitmap, IShader.TileMode tileX, IShader.TileMode tileY) {
        return new AndroidShader(new BitmapShader(AndroidBitmap.createAndroidBitmap(bitmap).getDelegate(), tile(tileX), tile(tileY)));
    }

    @Override
    public void loadFFMPEGLibs() {
        // Loads the named native library through SoContext.
        SoContext.loadJNI("libwdyffmpeg.so");
    }

    @Override
    public synchronized void virtualRelease(int xtl, int ytl) {
        // Uses the same key as virtualAlloc; releasing a region that was never reserved does
        // nothing.
        mVirtualRegions.remove(((long) xtl << 32) | (ytl & 0xffffffffL));
    }

    @Override
    public synchronized void virtualAlloc(int xtl, int ytl) {
        // The key packs xtl into the high 32 bits and ytl into the low 32; masking ytl stops sign
        // extension. For xtl=1 and ytl=-1 the key is 0x1_FFFFFFFF, whereas without the mask it
        // would be -1 for every xtl. A second reservation of the same corner throws.
        if (!mVirtualRegions.add(((long) xtl << 32) | (ytl & 0xffffffffL))) {
            throw new IllegalStateException("region " + xtl + "," + ytl + " is reserved already");
        }
    }

    @Override
    public IBitmap meetImage(DSHandle dataSourceHandle, Id id, int width, int height) {
        return AndroidBitmap.wrap(meetImageAndroid(dataSourceHandle, id, width, height));
    }

    /**
     * The image scaled to fit inside the size, through the image cache, with the cache's maxAgeMs
     * (see {@link ImageCache#meetImage}); InterruptedException when the thread was interrupted.
     */
    public IBitmap meetImage(DSHandle dataSourceHandle, Id id, int width, int height, long maxAgeMs) throws InterruptedException {
        // Checks for interruption before any reading or decoding starts.
        de.brilaro.core.concurrent.Interrupt.check();
        return AndroidBitmap.wrap(ImageCache.meetImage(makeCacheAccessor(createImageDataAccessor(dataSourceHandle, id)), id.toString(), width, height, maxAgeMs));
    }

    @Override
    public IBitmap sliceImage(DSHandle dataSourceHandle, Id id, int width, int height) {
        return AndroidBitmap.wrap(sliceImageAndroid(dataSourceHandle, id, width, height));
    }

    @Override
    public FontManager getFontManager() {
        return mFontManager;
    }

    /**
     * The renderer of the canvases' text; null for Canvas.drawText.
     */
    public void setTextRenderer(TextRenderer renderer) {
        mTextRenderer = renderer;
    }

    TextRenderer getTextRenderer() {
        return mTextRenderer;
    }

    /**
     * Where font files are written for the engines that read them from files; null for the
     * system's temporary folder.
     */
    public void setTemporaryFolder(File folder) {
        mTemporaryFolder = folder;
    }

    public File getTemporaryFolder() {
        return mTemporaryFolder;
    }

    public Matrix convertMatrix(IMatrix matrix) {
        return AndroidMatrix.unwrap(matrix);
    }

    /** The Android matrix as an IMatrix (wrapped, not copied). */
    public IMatrix convertMatrix(Matrix matrix) {
        return new AndroidMatrix(matrix);
    }

    /**
     * The image scaled to fit inside the size, through the image cache.
     */
    public static Bitmap meetImageAndroid(DSHandle handle, Id id, int width, int height) {
        // Both static image helpers pass 0 as the cache's max age and use the id's string as the
        // cache path.
        return ImageCache.meetImage(makeCacheAccessor(createImageDataAccessor(handle, id)), id.toString(), width, height, 0);
    }

    /**
     * The image scaled to cover the size and cropped to it around its centre, through the image cache.
     */
    public static Bitmap sliceImageAndroid(DSHandle handle, Id id, int width, int height) {
        return ImageCache.sliceImage(makeCacheAccessor(createImageDataAccessor(handle, id)), id.toString(), width, height, 0);
    }

    /**
     * Reads the image of the id from the data source; the data is read once and kept.
     */
    public static ImageDataAccessor createImageDataAccessor(DSHandle handle, Id id) {
        return new ImageDataAccessor() {
            // The item's bytes, read lazily on first use and then reused by every later call.
            private byte[] mData;

            // Synchronized so concurrent callers read the data source only once.
            private synchronized byte[] data() {
                if (mData == null) {
                    Result<byte[], DSErr> r = DS.read(handle, id, in -> Result.ok(readAll(in)));
                    mData = r.get();
                }
                return mData;
            }

            @Override
            public String getUniqueId() {
                return id.toString();
            }

            @Override
            public long getTimestamp() {
                return 0;
            }

            @Override
            public vec2i originalSize() {
                // Decodes only the metadata, from the kept bytes, on each call.
                DecoderOutput meta = ImageDecoder.decode(new ByteArrayInputStream(data()), new DecoderOptions().onlyMeta(true));
                return new vec2i(meta.originalDimensions[0], meta.originalDimensions[1]);
            }

            @Override
            public boolean cacheOriginal() {
                return false;
            }

            @Override
            public NativeInput getInput(int offset, int size) {
                byte[] d = data();
                // Clamps the window to the data: the offset is limited to 0..length, and a
                // negative size means up to the end. With 100 bytes, offset 90 and size 20 yield
                // bytes 90..99, while offset -5 and size -1 yield all 100.
                int from = Math.min(Math.max(0, offset), d.length);
                int n = size < 0 ? d.length - from : Math.min(size, d.length - from);
                MemBuffer mb = new MemBuffer();
                byte[] part = new byte[n];
                System.arraycopy(d, from, part, 0, n);
                mb.write(part, n);
                // Rewinds after writing so the native reader starts at the first byte.
                mb.seek(0);
                return new NativeInput(mb);
            }
        };
    }

    /**
     * Lets the image cache read through the accessor; the cache path is the accessor's unique id.
     */
    public static ImageCache.DataAccessor makeCacheAccessor(ImageDataAccessor accessor) {
        return new ImageCache.DataAccessor() {
            @Override
            public NativeInput open(String path, int desiredSize, int desiredSize2) {
                // Ignores the path and desired sizes and opens the whole data, offset 0 with size
                // -1.
                return accessor.getInput(0, -1);
            }

            @Override
            public vec2i originalSize(String path) {
                return accessor.originalSize();
            }

            @Override
            public long timestamp(String path) {
                return accessor.getTimestamp();
            }

            @Override
            public boolean cacheOriginal(String path) {
                return accessor.cacheOriginal();
            }
        };
    }

    /**
     * Reads to end of stream in 64 KiB chunks and returns everything read; an empty stream gives
     * an empty array. Closing the stream is left to the caller.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[64 * 1024];
        int n;
        while ((n = in.read(buf)) >= 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }
}
