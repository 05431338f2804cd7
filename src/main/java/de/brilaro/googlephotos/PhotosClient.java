package de.brilaro.googlephotos;

import de.brilaro.core.json.JSONObject;
import de.brilaro.google.exceptions.GoogleException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import std.ExceptionalFunction;

/**
 * Calls the Google Photos Library API (v1) for one signed-in user: albums, the media items of an
 * album, one media item, and the content behind a media item's base url.
 */
public class PhotosClient {

    private static final int PAGE_SIZE = 50;

    private final String mAccessToken;

    public PhotosClient(String accessToken) {
        mAccessToken = accessToken;
    }

    /**
     * The Google host to talk to; the setting googlephotos.url points all of them at one other host.
     */
    public static String host(String googleHost) {
        return System.getProperty("googlephotos.url", googleHost);
    }

    /**
     * One page of the user's albums; pageToken null for the first.
     */
    public JSONObject listAlbums(String pageToken) throws GoogleException, InterruptedException {
        return call("GET", "/v1/albums?pageSize=" + PAGE_SIZE + (pageToken == null ? "" : "&pageToken=" + encode(pageToken)), null);
    }

    public JSONObject getAlbum(String albumId) throws GoogleException, InterruptedException {
        return call("GET", "/v1/albums/" + encode(albumId), null);
    }

    /**
     * One page of the media items of an album; pageToken null for the first.
     */
    public JSONObject searchMediaItems(String albumId, String pageToken) throws GoogleException, InterruptedException {
        JSONObject body = new JSONObject().put("albumId", albumId).put("pageSize", PAGE_SIZE);
        if (pageToken != null) {
            body.put("pageToken", pageToken);
        }
        return call("POST", "/v1/mediaItems:search", body);
    }

    public JSONObject getMediaItem(String mediaItemId) throws GoogleException, InterruptedException {
        return call("GET", "/v1/mediaItems/" + encode(mediaItemId), null);
    }

    /**
     * Reads the content at a media item's base url with its parameters, e.g. "=d" for the
     * original or "=w512-h512" for a scaled copy.
     */
    public <T> T download(String url, ExceptionalFunction<T, InputStream, IOException> reader) throws GoogleException, InterruptedException {
        HttpURLConnection c = open("GET", url);
        try (InputStream in = c.getInputStream()) {
            return reader.apply(in);
        } catch (IOException e) {
            throw failure(c, e);
        } finally {
            c.disconnect();
        }
    }

    private JSONObject call(String method, String path, JSONObject body) throws GoogleException, InterruptedException {
        HttpURLConnection c = open(method, host("https://photoslibrary.googleapis.com") + path);
        try {
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw failure(c, e);
        } finally {
            c.disconnect();
        }
    }

    private HttpURLConnection open(String method, String url) throws GoogleException, InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", "Bearer " + mAccessToken);
            return c;
        } catch (IOException e) {
            throw new GoogleException(url, e);
        }
    }

    /**
     * The status and error message of a failed answer; without an answer the transport failure.
     */
    private static GoogleException failure(HttpURLConnection c, IOException e) {
        try {
            int status = c.getResponseCode();
            if (status < HttpURLConnection.HTTP_BAD_REQUEST) {
                return new GoogleException(e.getMessage(), e);
            }
            InputStream err = c.getErrorStream();
            String text = err == null ? "" : new String(readAll(err), StandardCharsets.UTF_8);
            try {
                text = new JSONObject(text).getJSONObject("error").optString("message", text);
            } catch (RuntimeException notJson) {
                // the plain text is the message
            }
            return new GoogleException(status, text);
        } catch (IOException noAnswer) {
            return new GoogleException(e.getMessage(), e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
