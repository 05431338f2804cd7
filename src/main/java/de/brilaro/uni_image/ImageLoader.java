package de.brilaro.uni_image;

import android.graphics.Bitmap;

import de.brilaro.http_utils.Header;

/**
 * Loads the image of a uri for a view through an {@link IOBinding}: first a preview, then the image
 * at the size the view allows, and tells its listener each state.
 */
public interface ImageLoader {

    enum State {
        EMPTY,
        LOADING,
        SHOWING_PREVIEW,
        SHOWING_IMAGE,
        ERROR
    }

    /**
     * Called on the state changes; may come from a background thread.
     */
    interface StateChangeListener {
        void loading(String uri, Header... headers);

        void imageSizeKnown(int width, int height);

        void empty();

        void preview(Bitmap previewImage);

        void image(Bitmap image);

        void error(Throwable error);
    }

    void setStateChangeListener(StateChangeListener listener);

    void setIOBinding(IOBinding binding);

    /**
     * Starts loading; false when the same uri is loaded already. A null uri cancels.
     */
    boolean setImageURI(String uri, Header... headers);

    void notifySizeConstraints(float widthPx, float heightPx);

    void setPreviewImageSizeFactor(float factor);

    void notifyAttachedToWindow();

    void notifyDetachedFromWindow();
}
