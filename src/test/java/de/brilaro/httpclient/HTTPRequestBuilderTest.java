package de.brilaro.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.http_utils.HttpCache;
import de.brilaro.http_utils.HttpResponse;
import de.brilaro.http_utils.SimpleHttp;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import std.Result;

/**
 * Requests, responses and errors of the HTTP transport against a server on 127.0.0.1.
 */
public class HTTPRequestBuilderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String base;
    /**
     * Counts only /echo requests; JUnit creates a new instance for each test, so every test starts
     * at zero.
     */
    private final AtomicInteger hits = new AtomicInteger();

    @Before
    public void startServer() throws IOException {
        // Port 0 makes the system choose a free port, read back below into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // echoes method, a request header and the body
        server.createContext("/echo", ex -> {
            hits.incrementAndGet();
            byte[] body = readAll(ex.getRequestBody());
            // getFirst gives null for a missing header, and the concatenation writes it as "null",
            // which the form test expects for X-Token.
            String text = ex.getRequestMethod() + "|" + ex.getRequestHeaders().getFirst("X-Token") + "|"
                    + ex.getRequestHeaders().getFirst("Content-Type") + "|" + new String(body, StandardCharsets.UTF_8);
            send(ex, 200, text);
        });
        server.createContext("/missing", ex -> send(ex, 404, "{\"error\":\"no such thing\"}"));
        // an empty answer that names an encoding, as to Accept-Encoding: gzip, deflate
        server.createContext("/empty", ex -> {
            // The query string itself becomes the Content-Encoding, so /empty?gzip announces gzip
            // with no bytes to decode.
            ex.getResponseHeaders().add("Content-Encoding", ex.getRequestURI().getQuery());
            // A length of -1 tells the JDK server that the answer has no body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.createContext("/slow", ex -> {
            try {
                // Sleeps well beyond the 300 ms read timeout the transport test sets, so the
                // client gives up first.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // server stops
            }
            send(ex, 200, "late");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for exchanges still running.
        server.stop(0);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // read returns -1 only at the end of the stream; any other count is copied and the loop
        // goes on.
        for (int n; (n = in.read(buf)) >= 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(com.sun.net.httpserver.HttpExchange ex, int code, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
        // The declared length equals the bytes written, and closing the body stream finishes the
        // exchange.
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    @Test
    public void postsJsonBodyWithHeadersAndReadsTheAnswer() {
        HTTPRequestBuilder b = new HTTPRequestBuilder();
        b.setURL(new URLBuilder(base).addPath("echo"));
        b.setMethod(Method.POST);
        b.putHeader("X-Token", "abc");
        b.setBody(HTTPBody.createFromJSON("{\"a\":1}"));
        Result<HTTPResponse<String>, HTTPErr> r = HTTPRequestBuilder.asText(b.prepare());

        assertTrue(r.isOk());
        assertEquals(200, r.get().getCode());
        // The echo shows that the JSON body set its content type with UTF-8 and that the body
        // arrived unchanged.
        assertEquals("POST|abc|application/json; charset=UTF-8|{\"a\":1}", r.get().getResponseContent().get());
        // Looked up in lower case although the server sent Content-Type, so header names are
        // stored in lower case.
        assertEquals("text/plain; charset=UTF-8", r.get().getResponseHeaders().get("content-type").get(0));
    }

    @Test
    public void postFormSendsUrlEncodedFields() {
        // LinkedHashMap keeps insertion order, so the encoded body has a fixed field order.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "authorization_code");
        form.put("code", "a b&c");
        Result<HTTPResponse<String>, HTTPErr> r = HTTPRequestBuilder.postForm(base + "/echo", form);

        // The space becomes + and the & inside the value becomes %26, and every field is followed
        // by &, the last one included.
        assertEquals("POST|null|application/x-www-form-urlencoded|grant_type=authorization_code&code=a+b%26c&",
                r.get().getResponseContent().get());
    }

    @Test
    public void errorStatusIsAResponseWithTheErrorBody() {
        Result<HTTPResponse<String>, HTTPErr> r = HTTPRequestBuilder.asText(new HTTPRequestBuilder().setURL(base + "/missing").prepare());

        // A 404 is still an ok Result, and it keeps both the code and the error body.
        assertTrue(r.isOk());
        assertEquals(404, r.get().getCode());
        assertEquals("{\"error\":\"no such thing\"}", r.get().getResponseContent().get());
    }

    @Test
    public void emptyEncodedAnswerIsEmptyText() {
        for (String encoding : new String[]{"gzip", "deflate"}) {
            Result<HTTPResponse<String>, HTTPErr> r = HTTPRequestBuilder.asText(new HTTPRequestBuilder().setURL(base + "/empty?" + encoding).prepare());
            // The Result's text is the assertion message, so a failing encoding shows its error.
            assertTrue(String.valueOf(r), r.isOk());
            // getOrDefault handles absent content as well as empty content.
            assertEquals("", r.get().getResponseContent().getOrDefault(""));
        }
    }

    @Test
    public void transportFailuresAreIoErrors() throws IOException {
        int closedPort;
        // Binding to port 0 and closing the socket again leaves a port with nothing listening, so
        // the connection is refused.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = s.getLocalPort();
        }
        Result<HTTPResponse<String>, HTTPErr> refused = HTTPRequestBuilder.asText(
                new HTTPRequestBuilder().setURL("http://127.0.0.1:" + closedPort + "/").prepare());
        assertEquals(HTTPErr.HTTPErrType.Io, refused.getErr().getType());

        // a read timeout is a network failure, not an interruption
        HTTPRequestBuilder slow = new HTTPRequestBuilder().setURL(base + "/slow");
        slow.setReadWriteTimeout(300, TimeUnit.MILLISECONDS);
        Result<HTTPResponse<String>, HTTPErr> timedOut = HTTPRequestBuilder.asText(slow.prepare());
        assertEquals(HTTPErr.HTTPErrType.Io, timedOut.getErr().getType());
        // The timeout carries no interrupt in its trace, which separates it from the interrupted
        // caller in the next test.
        assertFalse(Interrupt.traceContainsInterrupt(timedOut.getErr().asException()));
    }

    @Test
    public void interruptedCallerGetsAnInterruptError() {
        // The flag is set before the call, so the transport starts with an interrupted caller.
        Thread.currentThread().interrupt();
        Result<HTTPResponse<String>, HTTPErr> r;
        try {
            r = HTTPRequestBuilder.asText(new HTTPRequestBuilder().setURL(base + "/echo").prepare());
        } finally {
            // Clears the flag even if the call throws, so it doesn't reach later tests on this
            // thread.
            Thread.interrupted();
        }
        assertEquals(HTTPErr.HTTPErrType.Interrupted, r.getErr().getType());
        assertTrue(Interrupt.traceContainsInterrupt(r.getErr().asException()));
    }

    @Test
    public void handlerFailureIsAnError() {
        Result<HTTPResponse<Object>, HTTPErr> r = new HTTPRequestBuilder().setURL(base + "/echo").prepare()
                .execute((response, in) -> {
                    // An IOException thrown by the response handler comes back as an Io error
                    // Result instead of propagating.
                    throw new IOException("HTTP Error " + response.getCode());
                });
        assertEquals(HTTPErr.HTTPErrType.Io, r.getErr().getType());
    }

    @Test
    public void simpleHttpAnswersFromTheCacheWithinMaxAge() throws IOException {
        HttpCache.init(tmp.newFolder("httpCache"));
        // Both calls pass 60_000 as the maximum age, and the second follows right after the first.
        HttpResponse first = SimpleHttp.getResponse(base + "/echo", 60_000, null);
        HttpResponse second = SimpleHttp.getResponse(base + "/echo", 60_000, null);

        // Only the first call reached the server; the second was answered with the same body and
        // with headers.
        assertEquals(1, hits.get());
        assertEquals(200, second.code);
        assertEquals(new String(first.content, StandardCharsets.UTF_8), new String(second.content, StandardCharsets.UTF_8));
        assertNotNull(second.headers);
    }

    @Test
    public void urlParsesQueryAndRejectsRelativeText() {
        // URL here is this package's class, since java.net.URL isn't imported; the query value is
        // percent-decoded, so a%20b becomes "a b".
        URL url = URL.parse("https://example.test/cb?code=a%20b&not_approved=true#access_token=t1").get();
        assertEquals("a b", url.getQueryParameters().get("code"));
        assertEquals("true", url.getQueryParameters().get("not_approved"));
        assertEquals("t1", url.getFragmentParameters().get("access_token"));
        // Text that isn't an absolute URL fails with InvalidURL.
        assertEquals(HTTPErr.HTTPErrType.InvalidURL, URL.parse("no url").getErr().getType());
    }
}
