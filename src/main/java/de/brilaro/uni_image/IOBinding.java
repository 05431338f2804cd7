package de.brilaro.uni_image;

import de.brilaro.http_utils.Header;

import java.io.InputStream;
import java.util.Arrays;

/**
 * Maps the java.net.* APIs to just have only one Stream based api which is used in a way to grab
 * speedy meta information and the image data itself. It knows whether we support special methods
 * for sub sampling or multi resolution caching.
 */
public interface IOBinding {

    /**
     * Key for a request, a uri plus its headers.
     */
    class UriAndHeaders {
        public String uri;
        public Header[] headers;

        public UriAndHeaders(String uri, Header... headers) {
            this.uri = uri;
            // Null headers become an empty array, so null and no headers compare equal.
            this.headers = headers == null ? new Header[0] : headers;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof UriAndHeaders) {
                UriAndHeaders uh = (UriAndHeaders) obj;
                // Headers compare element-wise in order, so the same headers in a different order
                // are unequal.
                return uri.equals(uh.uri) && Arrays.deepEquals(uh.headers, headers);
            } else {
                // Objects of other types are never equal.
                return super.equals(obj);
            }

        }

        @Override
        public int hashCode() {
            return 31 * (uri == null ? 0 : uri.hashCode()) + Arrays.deepHashCode(headers);
        }
    }

    /**
     * Returns true, if the io binding can handle the given url, otherwise it has to fail fast and
     * it must not try to decode the content by calling readImageData
     */
    boolean canHandle(String uri);

    /**
     * Returns true, if the ioBinding knows an appropriate scale factor based on the given dimension.
     * It is allowed to decide to fall back to the original. Currently it here needs to be even
     * a square (to warn better here). In future this can be relaxed as well.
     * if negative values were provided, its a hint, that the target is at most the given size. If
     * a corresponding dimension must be determined, its done by the image aspect.
     * it returns null, if the result would be the same image. Note: that the scale factor may depend
     * on DisplayMetrics like the density.
     */
    UriAndHeaders adaptUriForSize(String uri, float targetWidth, float targetHeight, Header... headers);

    /**
     * Return the image size on any possible way as fast as possible.
     * May return null if this is not possible.
     * Otherwise the given image sizes must be final, should not depend on the densities
     *
     * @return in order ix,y size or null
     */
    int[] cachedGetImageSize(String uri, Header... headers);

    /**
     * Quickly gets the real image size on any possible way as fast as possible.
     * Otherwise the given image sizes must be final, should not depend on the densities
     *
     * @return in order ix,y size or null
     */
    int[] quickGetImageSize(String uri, Header... headers);

    /**
     * Reads the complete image data. Must be threadsafe
     */
    InputStream readImageData(String uri, Header... headers) throws Exception;
}
