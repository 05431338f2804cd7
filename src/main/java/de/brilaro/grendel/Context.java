package de.brilaro.grendel;

import android.graphics.Bitmap;

import de.brilaro.grendel.integration.Input;
import de.brilaro.jni.JNIObject;

/**
 * The context of a scene: the elements made with it belong to it, and it turns bitmaps into inputs
 * the scene's images can show.
 */
public class Context extends JNIObject {

    /**
     * An input of the bitmap's region {left, top, right, bottom} in pixels; all zero means the whole
     * bitmap.
     */
    public Input createInput(Bitmap bitmap, double[] ltrbRegion) {
        if (bitmap == null || bitmap.isRecycled()) {
            throw new IllegalArgumentException("no bitmap to make an input of");
        }
        // the input holds its own pixels: callers recycle their bitmap once it is made (ImmediateInputBindings)
        return new Input(bitmap.copy(Bitmap.Config.ARGB_8888, false), ltrbRegion.clone());
    }

    private static final ThreadLocal<Context> sCurrent = new ThreadLocal<>();

    /**
     * A context sharing this one's inputs, for uploading them on another thread.
     */
    public Context createShared() {
        return new Context();
    }

    /**
     * Makes this the context of the calling thread.
     */
    public void makeCurrent() {
        sCurrent.set(this);
    }

    /**
     * Leaves the calling thread without a context.
     */
    public static void makeNoneCurrent() {
        sCurrent.remove();
    }
}
