package de.brilaro.picasa;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequest;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;

import java.io.IOException;
import java.io.InputStream;

import std.ExceptionalFunction;
import std.Result;

/**
 * A file represents a media entry, never a folder. The content url and the
 * thumbnail list are read from the JSON representation immediately, the JSON
 * representation itself is kept to create the meta data.
 */
public class File extends Node {

    /**
     * The size variants in which the content of a file can be requested.
     */
    public enum ViewBoxSize {
        /**
         * The id is the path segment that download inserts into the content url. Width and height
         * are equal for every fixed size.
         */
        W32("s32", 32, 32), W48("s48", 48, 48), W64("s64", 64, 64),
        W72("s72", 72, 72), W94("s94", 94, 94), W104("s104", 104, 104),
        W110("s110", 110, 110), W128("s128", 128, 128), W144("s144", 144, 144),
        W150("s150", 150, 150), W160("s160", 160, 160), W200("s200", 200, 200),
        W220("s220", 220, 220), W288("s288", 288, 288), W320("s320", 320, 320),
        W400("s400", 400, 400), W512("s512", 512, 512), W576("s576", 576, 576),
        W640("s640", 640, 640), W720("s720", 720, 720), W800("s800", 800, 800),
        W912("s912", 912, 912), W1024("s1024", 1024, 1024),
        W1152("s1152", 1152, 1152), W1280("s1280", 1280, 1280),
        W1440("s1440", 1440, 1440), W1600("s1600", 1600, 1600),
        /**
         * full image with its original size.
         */
        FULL("d", Integer.MAX_VALUE, Integer.MAX_VALUE),;

        private final String mId;
        private final int mWidth;
        private final int mHeight;

        private ViewBoxSize(String id, int width, int height) {
            mHeight = height;
            mId = id;
            mWidth = width;
        }

        public String getSize() {
            return mId;
        }

        /**
         * W320 gives 320, while FULL gives Integer.MAX_VALUE.
         */
        public int getMaxQuadraticSize() {
            return Math.min(mWidth, mHeight);
        }

        /**
         * The match is exact and case sensitive on the id. "s320" gives W320, while "S320" or null
         * throw IllegalArgumentException.
         */
        public static ViewBoxSize fromString(String size) {
            for (ViewBoxSize view : ViewBoxSize.values()) {
                if (view.getSize().equals(size)) {
                    return view;
                }
            }

            throw new IllegalArgumentException();
        }

        /**
         * Returns the ViewBoxSize whose larger dimension equals the given one.
         *
         * @param dim the exact max dimension
         * @return the matching size or null if there is none
         */
        public static ViewBoxSize fromMaxDim(int dim) {
            // The first match in declaration order wins. 320 gives W320, Integer.MAX_VALUE gives
            // FULL, and 300 gives null.
            for (ViewBoxSize size : values()) {
                if (Math.max(size.mHeight, size.mWidth) == dim) {
                    return size;
                }
            }
            return null;
        }
    }

    private final JSONObject mJsonRepresentation;
    /**
     * The list of thumbnail entries, may be null
     */
    private final JSONArray mThumbnailArray;
    /**
     * The url of the last media content entry or an empty string.
     */
    private final String mContentUrl;
    private MetaData mMetaData;

    public File(Session session, JSONObject o, String requestUrl) {
        super(session, o, requestUrl);

        // With several media$content entries the last one wins. Without the array the url stays an
        // empty string.
        JSONArray mms = o.optJSONObject("media$group").optJSONArray("media$content");
        if (mms != null) {
            mContentUrl = mms.getJSONObject(mms.length() - 1).getString("url");
        } else {
            mContentUrl = "";
        }

        JSONArray thumbnails = o.optJSONObject("media$group").optJSONArray("media$thumbnail");
        if (thumbnails != null) {
            thumbnails.getJSONObject(thumbnails.length() - 1).getString("url");
        }

        mJsonRepresentation = o;
        mThumbnailArray = thumbnails;
    }

    public JSONArray getmThumbnailArray() {
        return mThumbnailArray;
    }

    public <T> Result<T, PicasaErr> transferThumbnail(final File.ViewBoxSize viewBox, final ExceptionalFunction<T, InputStream, IOException> inputStreamReader) {
        return download(viewBox, inputStreamReader);
    }

    public <T> Result<T, PicasaErr> transfer(final ExceptionalFunction<T, InputStream, IOException> inputStreamReader) {
        // Both branches end in download with FULL. For images this inserts the "d" segment, and
        // for other media the plain content url is used.
        return getMetaData().match((metaData) -> {
            if (metaData.isImage()) {
                return transferThumbnail(File.ViewBoxSize.FULL, inputStreamReader);
            } else {
                return download(File.ViewBoxSize.FULL, inputStreamReader);
            }
        });
    }

    /**
     * Returns an object containing the metadata of this file, created from
     * the JSON representation without any further requests.
     *
     * @return the result of the meta data of this file
     */
    public Result<MetaData, PicasaErr> getMetaData() {
        // Each call builds a new MetaData from the stored JSON and overwrites mMetaData, including
        // a value set through setMetaData. The result is always ok.
        return Result.ok(mMetaData = new MetaData(getSession(), mJsonRepresentation));
    }

    void setMetaData(MetaData md) {
        this.mMetaData = md;
    }

    @Override
    public String toString() {
        return "File{" +
                "} " + super.toString();
    }

    public String getmContentUrl() {
        return mContentUrl;
    }

    /**
     * Downloads the content of this file. For images the given size is requested
     * first, otherwise the content url is used directly.
     *
     * @return the result of the given reader applied to the content stream
     */
    public <Res> Result<Res, PicasaErr> download(final ViewBoxSize viewBoxSize, ExceptionalFunction<Res, InputStream, IOException> inputStreamReader) {

        Result<MetaData, PicasaErr> dataRes = getMetaData();
        // A metadata error or a non-image skips the sized url and requests the content url once.
        if (dataRes.isOk() && dataRes.get().isImage()) {
            return download(getSession(), mContentUrl, viewBoxSize, inputStreamReader);
        }

        return download(getSession(), null, mContentUrl, inputStreamReader);
    }

    public static <Res> Result<Res, PicasaErr> download(final Session session, String baseUrl, ViewBoxSize viewBoxSize, ExceptionalFunction<Res, InputStream, IOException> inputStreamReader) {
        // inserts the size as path segment before the file name, the unmodified url is used as fallback

        int idxFile = baseUrl.lastIndexOf('/');

        if (idxFile > 0) {
            String sizedUrl = baseUrl.substring(0, idxFile) + "/" + viewBoxSize.getSize().toLowerCase() + baseUrl.substring(idxFile);
            return download(session, sizedUrl, baseUrl, inputStreamReader);
        }
        return download(session, null, baseUrl, inputStreamReader);

    }

    /**
     * "u?a=1" becomes "u?a=1&deprecation-extension=true", and "u" becomes
     * "u?deprecation-extension=true". Calling it twice appends the parameter twice.
     */
    public static String addDeprecationExtensionToUri(String uri) {
        if (uri.contains("?")) {
            uri += "&";
        } else {
            uri += "?";
        }
        uri += "deprecation-extension=true";
        return uri;
    }

    /**
     * baseUrl is the preferred url, here the sized one, and url is the fallback. Any failed first
     * attempt is dropped without a trace, and the fallback is requested.
     */
    public static <Res> Result<Res, PicasaErr> download(Session session, String baseUrl, String url, ExceptionalFunction<Res, InputStream, IOException> inputStreamReader) {

        if (baseUrl != null) {

            baseUrl = addDeprecationExtensionToUri(baseUrl);
            HTTPRequestBuilder builder = session.http();
            builder.setURL(baseUrl);
            builder.setMethod("GET");
            HTTPRequest req = builder.prepare();
            Result<Res, PicasaErr> res = makeRequest(req, inputStreamReader);
            if (res.isOk()) {
                return res;
            }
        }

        url = addDeprecationExtensionToUri(url);

        HTTPRequestBuilder builder = session.http();
        builder.setURL(url);
        builder.setMethod("GET");
        HTTPRequest req = builder.prepare();

        return makeRequest(req, inputStreamReader);
    }

    protected static <Res> Result<Res, PicasaErr> makeRequest(HTTPRequest req, ExceptionalFunction<Res, InputStream, IOException> inputStreamReader) {
        Result<HTTPResponse<Res>, HTTPErr> result = HTTPRequestBuilder.asInputStream(req, (res, in) -> {
            // Throwing here keeps the reader from ever being applied to a non-200 body.
            if (res.getCode() != 200) {
                throw new IOException("HTTP Error " + res.getCode());
            }
            return inputStreamReader.apply(in);
        });

        if (result.isOk()) {
            HTTPResponse<Res> response = result.get();
            if (response.getCode() == 200) {
                return Result.ok(response.getResponseContent().get());
            } else {
                return Result.err(new PicasaErr(PicasaErrorType.Http));
            }
        } else {
            HTTPErr err = result.getErr();
            // Only a timeout cause becomes ServiceDownRetryLater. Every other transport failure is
            // reported as Http.
            return Service.handleIOErr(err);
        }
    }
}
