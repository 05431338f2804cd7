/*
 * Gathers URL, method, headers, body and timeout settings, and prepare turns them into an
 * HTTPRequest with copied headers. The static helpers build and execute common requests and decode
 * text bodies. Each builder takes a snapshot of the class-wide default timeouts and force flag
 * when it is constructed, so changes to the defaults affect only builders made afterwards. The
 * defaults are read and written under the class lock.
 */
package de.brilaro.httpclient;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import std.Panic;
import std.Result;

/**
 * Collects the parts of a request; {@link #prepare()} makes the request. Timeouts default to the
 * values set with {@link #setDefaultTimeouts(int, int)}.
 */
public class HTTPRequestBuilder {
    /**
     * 30 seconds each until setDefaultTimeouts changes them.
     */
    private static long sDefaultConnectTimeoutMillis = 30_000;
    private static long sDefaultReadWriteTimeoutMillis = 30_000;
    private static boolean sForceTimeoutDefault = false;

    private URL mUrl;
    private Method mMethod = Method.GET;
    private final Map<String, List<String>> mHeaders = new LinkedHashMap<>();
    private HTTPBody mBody;
    private long mConnectTimeoutMillis;
    private long mReadWriteTimeoutMillis;
    private boolean mForceTimeout;
    private boolean mMetricsEnabled;

    public HTTPRequestBuilder() {
        // Holds the same lock as the static setters, so both timeouts from one setDefaultTimeouts
        // call are seen together.
        synchronized (HTTPRequestBuilder.class) {
            mConnectTimeoutMillis = sDefaultConnectTimeoutMillis;
            mReadWriteTimeoutMillis = sDefaultReadWriteTimeoutMillis;
            mForceTimeout = sForceTimeoutDefault;
        }
    }

    public static synchronized void setDefaultTimeouts(int connectTimeoutMillis, int readWriteTimeoutMillis) {
        sDefaultConnectTimeoutMillis = connectTimeoutMillis;
        sDefaultReadWriteTimeoutMillis = readWriteTimeoutMillis;
    }

    public static synchronized void setForceTimeoutDefault(boolean force) {
        sForceTimeoutDefault = force;
    }

    public HTTPRequestBuilder setURL(URL url) {
        mUrl = url;
        return this;
    }

    /**
     * An invalid URL is a programming error (Panic).
     */
    public HTTPRequestBuilder setURL(CharSequence url) {
        // Panic is unchecked, so callers get no Result here, unlike postForm.
        Result<URL, HTTPErr> r = URL.parse(url.toString());
        if (r.hasErr()) {
            throw new Panic(r.getErr().asException());
        }
        mUrl = r.get();
        return this;
    }

    public HTTPRequestBuilder setMethod(Method method) {
        mMethod = method;
        return this;
    }

    public HTTPRequestBuilder setMethod(String method) {
        // Upper-casing with the root locale maps "post" to POST under any default locale; an
        // unknown name throws IllegalArgumentException from valueOf.
        mMethod = Method.valueOf(method.toUpperCase(java.util.Locale.ROOT));
        return this;
    }

    /**
     * Sets the header (with one or more values), replacing earlier values of that name.
     */
    public HTTPRequestBuilder putHeader(String name, String... values) {
        // With no values the name maps to an empty list, and execute then sends nothing for it.
        List<String> list = new ArrayList<>();
        java.util.Collections.addAll(list, values);
        mHeaders.put(name, list);
        return this;
    }

    public HTTPRequestBuilder setBody(HTTPBody body) {
        mBody = body;
        return this;
    }

    public HTTPRequestBuilder setConnectionTimeout(long timeout, TimeUnit unit) {
        // The timeout is stored in milliseconds; execute later clamps it to int range.
        mConnectTimeoutMillis = unit.toMillis(timeout);
        return this;
    }

    public HTTPRequestBuilder setReadWriteTimeout(long timeout, TimeUnit unit) {
        mReadWriteTimeoutMillis = unit.toMillis(timeout);
        return this;
    }

    /**
     * A forced timeout also bounds writing the body and the whole exchange up to the answer.
     */
    public HTTPRequestBuilder setForceTimeout(boolean force) {
        mForceTimeout = force;
        return this;
    }

    /**
     * Logs method, URL, status and duration of each execution.
     */
    public HTTPRequestBuilder setMetricsEnabled(boolean enabled) {
        mMetricsEnabled = enabled;
        return this;
    }

    public HTTPRequest prepare() {
        // A URL is the only required part; the method defaults to GET.
        if (mUrl == null) {
            throw new Panic("no url set");
        }
        // The builder can be changed and reused without affecting this request, but the body
        // object is shared with it.
        return new HTTPRequest(mUrl, mMethod, HTTPRequest.copyHeaders(mHeaders), mBody, mConnectTimeoutMillis,
                mReadWriteTimeoutMillis, mForceTimeout, mMetricsEnabled);
    }

    /**
     * Executes the request and reads the body (of any status) as text, in the charset of the
     * Content-Type or UTF-8.
     */
    public static Result<HTTPResponse<String>, HTTPErr> asText(HTTPRequest request) {
        // The whole body is buffered in memory before decoding.
        return request.execute((response, in) -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InternalUtil.transfer(in, bytes);
            return new String(bytes.toByteArray(), charset(response));
        });
    }

    public static <R> Result<HTTPResponse<R>, HTTPErr> asInputStream(HTTPRequest request, HTTPRequest.ResponseHandler<R> handler) {
        return request.execute(handler);
    }

    /**
     * POSTs the form URL-encoded and reads the answer as text.
     */
    public static Result<HTTPResponse<String>, HTTPErr> postForm(String url, Map<String, String> form) {
        // Sends the form with no extra headers.
        return postForm(url, new LinkedHashMap<>(), form);
    }

    public static Result<HTTPResponse<String>, HTTPErr> postForm(String url, Map<String, String> headers, Map<String, String> form) {
        // An invalid URL comes back as an HTTPErr here rather than as a Panic.
        Result<URL, HTTPErr> u = URL.parse(url);
        if (u.hasErr()) {
            return Result.err(u.getErr());
        }
        HTTPBody.HTTPFormURLEncodeBuilder body = HTTPBody.createFormURLEncoded();
        for (Map.Entry<String, String> e : form.entrySet()) {
            // A null form value is sent as an empty string.
            body.addParam(e.getKey(), e.getValue() == null ? "" : e.getValue());
        }
        HTTPRequestBuilder b = new HTTPRequestBuilder().setURL(u.get()).setMethod(Method.POST).setBody(body.finish());
        for (Map.Entry<String, String> h : headers.entrySet()) {
            // A Content-Type given here overrides the form body's own type, because execute only
            // sets the body type when no such header exists.
            b.putHeader(h.getKey(), h.getValue());
        }
        return asText(b.prepare());
    }

    private static Charset charset(HTTPResponse<?> response) {
        // The response map is case-insensitive, so any spelling of the header name matches.
        List<String> types = response.getResponseHeaders().get("Content-Type");
        if (types != null) {
            for (String t : types) {
                for (String part : t.split(";")) {
                    part = part.trim();
                    // Example: text/html; charset="ISO-8859-1" splits at semicolons, and its
                    // second part yields ISO-8859-1 once the quotes are removed. An unknown or
                    // malformed name falls through to later parts and finally to UTF-8.
                    if (part.toLowerCase(java.util.Locale.ROOT).startsWith("charset=")) {
                        try {
                            return Charset.forName(part.substring(8).replace("\"", "").trim());
                        } catch (RuntimeException e) {
                            // unknown charset: UTF-8
                        }
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }
}
