package de.brilaro.image_cache;

import android.content.Context;
import android.graphics.Bitmap;

import de.brilaro.android_native.vut_jni.vec2i;
import de.brilaro.android_native.wdyImageCacheLoader;
import de.brilaro.android_native.wdyVutJavaLoader;
import de.brilaro.io_binding.NativeInput;
import de.brilaro.sohandler.SoContext;

import java.io.File;

/**
 * Every native call here is made while holding the ImageCache class lock, so these methods enter
 * the native cache one thread at a time.
 */
public class ImageCache {
    
    static {
        // The dependency loaders run before the JNI library itself; keep this order.
        wdyVutJavaLoader.load();
        wdyImageCacheLoader.load();
        SoContext.loadJNI("libwdyImageCacheJni.so");
    }
    
    
    private static Bitmap nativeMeetImage(DataAccessor accessor, String path, int desiredWidth, int desireHeight, long maxAgeMs) { return ImageCacheNative.meet(accessor, path, desiredWidth, desireHeight, maxAgeMs); }
    
    private static Bitmap nativeSliceImage(DataAccessor accessor, String path, int desiredWidth, int desireHeight, int vertGravity, int hortGravity, long maxAgeMs) { return ImageCacheNative.slice(accessor, path, desiredWidth, desireHeight, vertGravity, hortGravity, maxAgeMs); }
    
    private static void init(String directory) { ImageCacheNative.init(directory); }
    
    private static void nativePurge(long milliSeconds) { ImageCacheNative.purge(milliSeconds); }
    
    private static void nativePurgePath(String path, long maxAgeMs) { ImageCacheNative.purgePath(path, maxAgeMs); }
    
    /**
     * @param accessor      can be be null, is the pure path is not in cache
     * @param desiredWidth  desired image size to fit in
     * @param desireHeight  desired image size to fit in
     * @param maxAgeMs if > 0 a negative or zero (also 0) value will be meted up to the maximum absolute value,
     *                 and the timestamp will be invalidated afterwards
     * @return a non null bitmap representation if an image for the given path exists or null if not
     */
    public static Bitmap meetImage(DataAccessor accessor, final String path, final int desiredWidth, final int desireHeight, long maxAgeMs) {
        synchronized (ImageCache.class) {
            return nativeMeetImage(accessor, path, desiredWidth, desireHeight, maxAgeMs);
        }
        
    }
    
    /**
     * @param accessor      can be be null, is the pure path is not in cache
     * @param desiredWidth  desired image size to fit in
     * @param desireHeight  desired image size to fit in
     * @param maxAgeMs if > 0 a negative or zero (also 0) value will be meted up to the maximum absolute value,
     *                 and the timestamp will be invalidated afterwards
     * @return a non null bitmap representation if an image for the given path exists or null if not
     */
    public static Bitmap sliceImage(DataAccessor accessor, final String path, final int desiredWidth, final int desireHeight, long maxAgeMs) {
        // Centres the slice on both axes.
        return sliceImage(accessor,path,desiredWidth,desireHeight,SliceGravity.MID,SliceGravity.MID,maxAgeMs);
    }
    
    
    /**
     * @param accessor      can be be null, is the pure path is not in cache
     * @param desiredWidth  desired image size to fit in
     * @param desireHeight  desired image size to fit in
     * @param maxAgeMs if > 0 a negative or zero (also 0) value will be meted up to the maximum absolute value,
     *                 and the timestamp will be invalidated afterwards
     * @return a non null bitmap representation if an image for the given path exists or null if not
     */
    public static Bitmap sliceImage(DataAccessor accessor, final String path, final int desiredWidth, final int desireHeight,SliceGravity verticalAlignemnt, SliceGravity horizontalAlignment, long maxAgeMs) {
        synchronized (ImageCache.class) {
            // Gravity crosses into native code as its ordinal (START 0, MID 1, END 2), so
            // reordering SliceGravity changes what native code receives.
            return nativeSliceImage(accessor, path, desiredWidth, desireHeight,verticalAlignemnt.ordinal(),horizontalAlignment.ordinal(), maxAgeMs);
        }
        
    }
    
    
    
    /**
     * Allows to purge the complete cache with a timestamp constraint. Only purges data, which was not read after the given
     * milliseconds since January 1, 1970, 00:00:00 UTC
     *
     * @param milliseconds a positive value will use the absolute timestamp. A negative value takes this many milliseconds
     *                     before the current timestamp
     */
    public static void purge(final long milliseconds) {
        synchronized (ImageCache.class) {
            nativePurge(milliseconds);
        }
    }
    
    /**
     * Allows to purge the specific path for one data accessor
     *
     * @param path pure path
     * @param maxAgeMs a negative or zero (also 0) value will be meted up to the maximum absolute value, and the timestamp will be invalidated afterwards
     */
    public static void purge(final String path, long maxAgeMs) {
        synchronized (ImageCache.class) {
            nativePurgePath(path, maxAgeMs);
        }
    }
    
    /**
     * Inits the cache in a background thread and blocks until that thread has taken the cache lock.
     */
    public static void init(final Context context) {
        // The caller holds wait until wait() releases it. The thread can only notify after taking
        // both ImageCache.class and wait, so the notification cannot be missed. When init returns,
        // the thread already holds the class lock, so later calls block until native init has
        // finished.
        Object wait = new Object();
        final boolean[] started = {false};
        
        synchronized (wait) {
            Thread thread = new Thread(() -> {
                synchronized (ImageCache.class) {
                    // trigger only when we are inside, because we might maybe alive for quite a time before
                    // notifying here in the beginning
                    synchronized (wait) {
                        started[0] = true;
                        wait.notifyAll();
                    }
                    
                    File f = new File(context.getCacheDir(), "wdy-image-cache");
                    
                    // mkdirs returns false for a directory that already exists, so isDirectory
                    // tells "exists" apart from "could not create".
                    if (!f.mkdirs() && !f.isDirectory()) {
                        throw new RuntimeException("cannot create " + f.getAbsolutePath());
                    }
                    init(f.getAbsolutePath());
                }
                
            });
            thread.start();

            boolean interrupted = false;
            while (!started[0]) {
                try {
                    wait.wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
    
    /**
     * Describes how the data is grabbed
     */
    public interface DataAccessor {
        /**
         * Prioyvides an input directly towards the original file
         *
         * @param path        relative or full path to a resource
         * @param desiredSize max desired size, -1 if unchanged
         */
        NativeInput open(String path, int desiredSize, int desiredSize2);
        
        /**
         * Returns the size of the original file
         *
         * @param path that picture or resource
         * @return null on error
         */
        vec2i originalSize(String path);
        
        
        /**
         * Determines the timestamp at which the original file has been changed for image source cache control.
         *
         * @param path that picture or resource
         * @return 0 for not know or error
         */
        long timestamp(String path);
        
        /**
         * Attempts your implementation to cache the original to ensure dpi aes timestamp consistence
         *
         * @param path that picture or resource
         * @return false to just ignore the call or true if there was an attempt copy the image to a local warm/hot cache
         */
        boolean cacheOriginal(String path);
    }
    
    /**
     * Passed to native code by ordinal; order matters.
     */
    public enum SliceGravity {
        START,
        MID,
        END
    }
    
}
