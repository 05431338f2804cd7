/*
 * Runs one HTTP exchange over a HttpURLConnection. execute configures the connection from the
 * prepared method, headers, timeouts and optional body, and waits for the status. It then hands a
 * read-only, case-insensitive copy of the response headers and the possibly decompressed body
 * stream to a ResponseHandler, whose result becomes the response content. Failures come back as an
 * HTTPErr inside a Result, classified as Io, Interrupted or Handler. With a forced timeout, a
 * watchdog thread disconnects the connection when no status arrives within the connect plus
 * read/write time.
 */
package de.brilaro.httpclient;

import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.log.Log;
import de.brilaro.core.net.HTTPClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import std.Optional;
import std.Result;

/**
 * A prepared request; {@link #execute} sends it over a URL connection.
 */
public class HTTPRequest {
    /**
     * Makes the response content from the response (status and headers) and its body stream. It
     * is called for every status code; the body of an error status is the error body.
     */
    public interface ResponseHandler<R> {
        /**
         * execute closes the stream after handle returns, so the handler must read all it needs
         * before returning.
         */
        R handle(HTTPResponse<R> response, InputStream body) throws Exception;
    }

    private final URL mUrl;
    private final Method mMethod;
    /**
     * Each name can carry several values, and each value is sent as its own request property.
     */
    private final Map<String, List<String>> mHeaders;
    private final HTTPBody mBody;
    private final long mConnectTimeoutMillis;
    private final long mReadWriteTimeoutMillis;
    private final boolean mForceTimeout;
    private final boolean mMetricsEnabled;

    HTTPRequest(URL url, Method method, Map<String, List<String>> headers, HTTPBody body, long connectTimeoutMillis,
                long readWriteTimeoutMillis, boolean forceTimeout, boolean metricsEnabled) {
        mUrl = url;
        mMethod = method;
        mHeaders = headers;
        mBody = body;
        mConnectTimeoutMillis = connectTimeoutMillis;
        mReadWriteTimeoutMillis = readWriteTimeoutMillis;
        mForceTimeout = forceTimeout;
        mMetricsEnabled = metricsEnabled;
    }

    public URL getUrl() {
        return mUrl;
    }

    public Method getMethod() {
        return mMethod;
    }

    public HTTPBody getBody() {
        return mBody;
    }

    public Map<String, List<String>> getHeaders() {
        return mHeaders;
    }

    /**
     * Sends the request and writes the response body (of any status) to the stream.
     */
    public Result<HTTPResponse<?>, HTTPErr> execute(OutputStream out) {
        Result<HTTPResponse<Long>, HTTPErr> r = execute((response, in) -> InternalUtil.transfer(in, out));
        // Rewraps the Result only to widen the content type to a wildcard.
        return r.hasErr() ? Result.err(r.getErr()) : Result.ok(r.get());
    }

    /**
     * Sends the request and hands the response to the handler, whose result becomes the
     * content. Failures before an answer and failures of the handler are HTTPErrs.
     */
    public <R> Result<HTTPResponse<R>, HTTPErr> execute(ResponseHandler<R> handler) {
        final long start = System.nanoTime();
        // A thread that is already interrupted fails at once, before any connection is opened.
        if (Thread.currentThread().isInterrupted()) {
            return Result.err(new HTTPErr(HTTPErr.HTTPErrType.Interrupted, this.toString(), new InterruptedException()));
        }
        HttpURLConnection c = null;
        Thread watchdog = null;
        // Shared with the watchdog thread: once it is true, the watchdog leaves the connection
        // alone.
        final AtomicBoolean answered = new AtomicBoolean();
        int code = -1;
        try {
            c = (HttpURLConnection) mUrl.toJavaURL().openConnection();
            if (c instanceof HttpsURLConnection) {
                ((HttpsURLConnection) c).setSSLSocketFactory(HTTPClient.getSSLSocketFactory());
            }
            // The connection takes int milliseconds, so a larger value is clamped to
            // Integer.MAX_VALUE.
            c.setConnectTimeout((int) Math.min(Integer.MAX_VALUE, mConnectTimeoutMillis));
            c.setReadTimeout((int) Math.min(Integer.MAX_VALUE, mReadWriteTimeoutMillis));
            c.setInstanceFollowRedirects(true);
            c.setUseCaches(false);
            c.setRequestMethod(mMethod.name());
            for (Map.Entry<String, List<String>> h : mHeaders.entrySet()) {
                for (String v : h.getValue()) {
                    c.addRequestProperty(h.getKey(), v);
                }
            }
            if (mForceTimeout) {
                // a hard limit for the whole exchange up to the answer
                final HttpURLConnection conn = c;
                // Example: 30000 connect plus 30000 read/write gives 60 s from here until the
                // status arrives, covering connecting, uploading and waiting.
                final long limit = mConnectTimeoutMillis + mReadWriteTimeoutMillis;
                watchdog = new Thread(() -> {
                    try {
                        Thread.sleep(limit);
                        if (!answered.get()) {
                            // Disconnecting from this thread makes the call still blocked in
                            // execute fail.
                            conn.disconnect();
                        }
                    } catch (InterruptedException e) {
                        // answered in time
                    }
                }, "http watchdog");
                // A daemon, so a sleeping watchdog does not keep the JVM alive.
                watchdog.setDaemon(true);
                watchdog.start();
            }
            if (mBody != null) {
                c.setDoOutput(true);
                // A Content-Type header set by the caller wins over the body's own content type.
                if (mBody.getContentType() != null && c.getRequestProperty("Content-Type") == null) {
                    c.setRequestProperty("Content-Type", mBody.getContentType());
                }
                long len = mBody.getLength();
                // A known length is streamed with a fixed Content-Length; a negative length means
                // unknown and uses chunked mode with the default chunk size.
                if (len >= 0) {
                    c.setFixedLengthStreamingMode(len);
                } else {
                    c.setChunkedStreamingMode(0);
                }
                OutputStream os = c.getOutputStream();
                if (mForceTimeout) {
                    os = new TimedOutputStream(Executors.newSingleThreadExecutor(), os, mReadWriteTimeoutMillis, true);
                }
                try {
                    mBody.write(os);
                } finally {
                    os.close();
                }
            }
            // getResponseCode blocks until the status line arrives.
            code = c.getResponseCode();
            answered.set(true);
        } catch (IOException e) {
            // Setting answered before cleanup keeps the watchdog from disconnecting a connection
            // that is already being torn down.
            answered.set(true);
            if (c != null) {
                c.disconnect();
            }
            return Result.err(ioErr(e));
        } catch (RuntimeException e) {
            answered.set(true);
            if (c != null) {
                c.disconnect();
            }
            return Result.err(new HTTPErr(HTTPErr.HTTPErrType.Io, this.toString(), e));
        } finally {
            // Runs on every path out of the try block, ending the watchdog's sleep.
            if (watchdog != null) {
                watchdog.interrupt();
            }
        }

        // Names compare case-insensitively, so get("content-type") finds Content-Type; the null
        // key that holds the status line is skipped.
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
            if (h.getKey() != null) {
                headers.put(h.getKey(), Collections.unmodifiableList(new ArrayList<>(h.getValue())));
            }
        }
        // The content starts empty and is filled from the handler's result.
        HTTPResponse<R> response = new HTTPResponse<>(this, code, Collections.unmodifiableMap(headers), Optional.none());
        // try-with-resources closes the body stream even when the handler throws, before the
        // finally block disconnects.
        try (InputStream in = body(c, code)) {
            R content = handler.handle(response, in);
            if (mMetricsEnabled) {
                Log.d(HTTPRequest.class, mMethod + " " + mUrl + " -> " + code + " in " + (System.nanoTime() - start) / 1_000_000 + " ms");
            }
            return Result.ok(response.setContent(content));
        } catch (IOException e) {
            return Result.err(ioErr(e));
        } catch (InterruptedException e) {
            return Result.err(new HTTPErr(HTTPErr.HTTPErrType.Interrupted, this.toString(), e));
        } catch (Exception e) {
            // Exceptions for which Interrupt.traceContainsInterrupt is true count as Interrupted;
            // all others count as Handler.
            if (Interrupt.traceContainsInterrupt(e)) {
                return Result.err(new HTTPErr(HTTPErr.HTTPErrType.Interrupted, this.toString(), e));
            }
            return Result.err(new HTTPErr(HTTPErr.HTTPErrType.Handler, this.toString(), e));
        } finally {
            c.disconnect();
        }
    }

    /**
     * The body stream, unpacked when the server sent it gzip or deflate encoded (as callers may ask
     * for with an Accept-Encoding header).
     */
    private static InputStream body(HttpURLConnection c, int code) throws IOException {
        // Status 400 and above reads the error stream, anything below reads the input stream; a
        // missing stream becomes an empty one.
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        if (in == null) {
            return new ByteArrayInputStream(new byte[0]);
        }
        String encoding = c.getContentEncoding();
        // Encoding names compare case-insensitively; any other encoding is passed through
        // undecoded.
        if ("gzip".equalsIgnoreCase(encoding) || "deflate".equalsIgnoreCase(encoding)) {
            java.io.PushbackInputStream p = new java.io.PushbackInputStream(in);
            // One byte is read and pushed back to detect an empty body, which is returned as is,
            // because GZIPInputStream reads a header on construction and fails on no data.
            int first = p.read();
            if (first < 0) {
                return p;
            }
            p.unread(first);
            // InflaterInputStream with its default Inflater expects zlib-wrapped data.
            return "gzip".equalsIgnoreCase(encoding) ? new java.util.zip.GZIPInputStream(p) : new java.util.zip.InflaterInputStream(p);
        }
        return in;
    }

    private HTTPErr ioErr(IOException e) {
        // A socket timeout is an InterruptedIOException too, so it is excluded here and stays Io;
        // other interrupted I/O, ClosedByInterruptException or a set interrupt flag count as
        // Interrupted.
        if ((e instanceof InterruptedIOException && !(e instanceof SocketTimeoutException)) || e instanceof ClosedByInterruptException
                || Thread.currentThread().isInterrupted()) {
            InterruptedException ie = new InterruptedException("interrupted: " + this);
            // The IOException becomes the cause so the original failure stays visible.
            ie.initCause(e);
            return new HTTPErr(HTTPErr.HTTPErrType.Interrupted, this.toString(), ie);
        }
        return new HTTPErr(HTTPErr.HTTPErrType.Io, this.toString(), e);
    }

    @Override
    public String toString() {
        return mMethod + " " + mUrl;
    }

    /**
     * Copies every value list and the map itself, keeping name order, so later changes to the
     * builder's map do not reach a prepared request.
     */
    static Map<String, List<String>> copyHeaders(Map<String, List<String>> headers) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> h : headers.entrySet()) {
            out.put(h.getKey(), Collections.unmodifiableList(new ArrayList<>(h.getValue())));
        }
        return Collections.unmodifiableMap(out);
    }
}
