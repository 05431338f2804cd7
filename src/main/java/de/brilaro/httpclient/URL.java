/*
 * Wraps an absolute URL as its trimmed text plus the parsed URI. parse rejects null text, text the
 * URI parser refuses, and URIs with no scheme, or with neither host nor authority unless opaque.
 * Each of these becomes an InvalidURL HTTPErr. Query and fragment parameters are split from the
 * raw, still encoded parts and decoded one pair at a time. Equality and hash code go by the
 * trimmed text alone.
 */
package de.brilaro.httpclient;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import std.Result;

/**
 * An absolute URL.
 */
public final class URL {
    private final String mText;
    private final URI mUri;

    private URL(String text, URI uri) {
        mText = text;
        mUri = uri;
    }

    /**
     * Parses an absolute URL; the error is of type InvalidURL.
     */
    public static Result<URL, HTTPErr> parse(String text) {
        if (text == null) {
            return Result.err(new HTTPErr(HTTPErr.HTTPErrType.InvalidURL, "no url"));
        }
        try {
            URI uri = new URI(text.trim());
            if (uri.getScheme() == null || (uri.getHost() == null && uri.getAuthority() == null && !uri.isOpaque())) {
                return Result.err(new HTTPErr(HTTPErr.HTTPErrType.InvalidURL, "not an absolute url: " + text));
            }
            return Result.ok(new URL(text.trim(), uri));
        } catch (URISyntaxException e) {
            return Result.err(new HTTPErr(HTTPErr.HTTPErrType.InvalidURL, "cannot parse url: " + text, e));
        }
    }

    /**
     * The decoded query parameters; for a repeated name the first value.
     */
    public Map<String, String> getQueryParameters() {
        return params(mUri.getRawQuery());
    }

    /**
     * The decoded parameters of a fragment in query form, e.g. "#access_token=..&state=..".
     */
    public Map<String, String> getFragmentParameters() {
        return params(mUri.getRawFragment());
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        // Splitting the raw text before decoding keeps an encoded "%26" inside a value from
        // splitting it. Example: "a=1&&b&a=2" gives a="1" and b="": the empty pair is skipped, and
        // the second a is ignored.
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            // Only the first '=' splits, so "x=a=b" gives x="a=b".
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!out.containsKey(k)) {
                out.put(k, v);
            }
        }
        return out;
    }

    private static String decode(String s) {
        try {
            // '+' becomes a space; a malformed escape such as "%zz" throws
            // IllegalArgumentException, and the raw text is then kept as it is.
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    java.net.URL toJavaURL() throws MalformedURLException {
        return mUri.toURL();
    }

    @Override
    public boolean equals(Object o) {
        // Compares trimmed texts, so URLs that differ only in host case or in escaping are not
        // equal.
        return o instanceof URL && ((URL) o).mText.equals(mText);
    }

    @Override
    public int hashCode() {
        return mText.hashCode();
    }

    @Override
    public String toString() {
        return mText;
    }
}
