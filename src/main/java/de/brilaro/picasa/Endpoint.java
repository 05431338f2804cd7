package de.brilaro.picasa;

/**
 * Where the PicasaWeb data API is served; the feeds hang below its content url.
 */
public class Endpoint {

    private final String mContentUrl;

    public Endpoint(String contentUrl) {
        mContentUrl = contentUrl;
    }

    public String getContentUrl() {
        return mContentUrl;
    }
}
