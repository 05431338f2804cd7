/*
 * Acts as a Java front end to a native image decoder. The static block loads the native libraries
 * on first use of the class. Each public method then checks its arguments, substitutes default
 * DecoderOptions for null, and calls a private wrapper that forwards to ImageDecoderNative. Input
 * may be a file path, a NativeInput, or an InputStream, which is wrapped in a NativeInput for the
 * duration of one call. Encoding goes the other way, from a Bitmap to a NativeOutput, with the
 * MIME type taken from ImageType.
 */
package de.brilaro.image_decoder;

import android.graphics.Bitmap;

import de.brilaro.android_native.poco_foundationLoader;
import de.brilaro.android_native.wdyImageDecoderLoader;
import de.brilaro.android_native.wdyJniLoader;
import de.brilaro.android_native.wdyNdkSupportLoader;
import de.brilaro.io_binding.InputStreamDelegate;
import de.brilaro.io_binding.MemBuffer;
import de.brilaro.io_binding.NativeInput;
import de.brilaro.io_binding.NativeOutput;
import de.brilaro.sohandler.SoContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageDecoder {
    static {
        wdyImageDecoderLoader.load();
        poco_foundationLoader.load();
        wdyJniLoader.load();
        wdyNdkSupportLoader.load();
        SoContext.loadJNI("libwdyImageDecoderJni.so");
    }
    
    private static String nativeDetermineMimeType(NativeInput nativeInput) { return ImageDecoderNative.determineMimeType(nativeInput); }
    
    
    private static DecoderOutput nativeDecode(NativeInput nativeInput, DecoderOptions options) { return ImageDecoderNative.decode(nativeInput, options); }
    
    
    private static DecoderOutput nativeDecodeFile(String absolutePath, DecoderOptions options) { return ImageDecoderNative.decodeFile(absolutePath, options); }
    
    private static void nativeEncode(Bitmap bitmap, NativeOutput nativeOutput, String mime, int quality) { ImageDecoderNative.encode(bitmap, nativeOutput, mime, quality); }
    
    
    /**
     * Reads the stream to its end in 1 MiB chunks into a MemBuffer and wraps that buffer as a
     * NativeInput; read failures and short writes surface as RuntimeException.
     */
    private static NativeInput copyToNative(InputStream in) {
        // Offer a copy to the native realm
        
        try {
            byte[] buf = new byte[1024 * 1024];
            MemBuffer mb = new MemBuffer();
            while (true) {
                int n = in.read(buf);
                if (n < 0) {
                    break;
                }
                
                // A write that accepts fewer bytes than were read, e.g. 800 of 1048576, aborts the
                // copy.
                if (mb.write(buf, n) != n) {
                    throw new IOException("short write");
                }
                
            }
            return new NativeInput(mb);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    
    public static String determineMimeType(NativeInput stream) {
        // A NativeInput whose shared pointer is 0 is rejected just like null, before any native
        // call.
        if (stream == null || stream.getSharedPtr() == 0) {
            throw new IllegalArgumentException();
        }
        return nativeDetermineMimeType(stream);
    }
    
    
    /**
     * Decodes the given file.
     *
     * @param file    the image file
     * @param options can be null for the defaults
     */
    public static DecoderOutput decode(final File file, DecoderOptions options) {
        // Null falls back to a fresh DecoderOptions: scale 1, linear fine scaling, EXIF rotation
        // and colour profile on.
        if (options == null) {
            options = new DecoderOptions();
        }
        return nativeDecodeFile(file.getAbsolutePath(), options);
    }
    
    
    public static DecoderOutput decode(NativeInput stream, DecoderOptions options) {
        if (stream == null || stream.getSharedPtr() == 0) {
            throw new IllegalArgumentException();
        }
        
        if (options == null) {
            options = new DecoderOptions();
        }
        
        return nativeDecode(stream, options);
    }
    
    /**
     * Decodes the given stream.
     *
     * @param options can be null for the defaults
     */
    public static DecoderOutput decode(final InputStream in, DecoderOptions options) {
        // Wraps the caller's stream directly instead of copying it first.
        NativeInput input = new NativeInput(new InputStreamDelegate(in, false));
        if (input.getSharedPtr() == 0) {
            throw new IllegalArgumentException();
        }
        try {
            if (options == null) {
                options = new DecoderOptions();
            }
            
            return nativeDecode(input, options);
        } finally {
            // The native wrapper is released on both return and exception.
            input.release();
        }
    }
    
    /**
     * Maps each supported encode target to the MIME string that is handed to the native encoder.
     */
    public enum ImageType {
        JPEG("image/jpeg"),
        PNG("image/png");
        
        String mime;
        
        ImageType(final String mime) {
            this.mime = mime;
        }
        
        public String getMime() {
            return mime;
        }
    }
    
    /**
     * Encode a {@link android.graphics.Bitmap} to the given output.
     *
     * @param bitmap  a non null bitmap
     * @param out     a non null and writeable output
     * @param type    a non null target image type
     * @param quality an integer in the range [0..100] indicating the visual quality (only matters on lossy codecs)
     */
    public static void encode(Bitmap bitmap, final NativeOutput out, ImageType type, int quality) {
        // A quality outside 0..100, e.g. 101 or -1, and an output with a 0 shared pointer are
        // rejected just like null arguments.
        if (bitmap == null || out == null || type == null || quality < 0 || quality > 100 || out.getSharedPtr() == 0) {
            throw new IllegalArgumentException();
        }
        
        // Only the MIME string of the type is passed on to native code.
        nativeEncode(bitmap, out, type.getMime(), quality);
    }
    
    /**
     * Has no body; calling it still initializes the class, and so runs the static library loading
     * above.
     */
    static void init() {
    }
}
