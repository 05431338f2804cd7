package de.brilaro.httpclient;

import java.util.List;
import java.util.Map;

import std.Optional;

/**
 * The answer to a request: status code, headers, and the content as the response handler made it.
 */
public class HTTPResponse<T> {
    private final HTTPRequest mRequest;
    private final int mCode;
    private final Map<String, List<String>> mHeaders;
    private final Optional<T> mContent;

    HTTPResponse(HTTPRequest request, int code, Map<String, List<String>> headers, Optional<T> content) {
        mRequest = request;
        mCode = code;
        mHeaders = headers;
        mContent = content;
    }

    public int getCode() {
        return mCode;
    }

    /**
     * The headers by name (names compare ignoring case).
     */
    public Map<String, List<String>> getResponseHeaders() {
        return mHeaders;
    }

    public Optional<T> getResponseContent() {
        return mContent;
    }

    public HTTPRequest getRequest() {
        return mRequest;
    }

    /**
     * The same response with other content.
     */
    public <X> HTTPResponse<X> setContent(X content) {
        return new HTTPResponse<>(mRequest, mCode, mHeaders, content == null ? Optional.none() : Optional.some(content));
    }

    @Override
    public String toString() {
        return "HTTPResponse{" + mCode + " " + mRequest.getMethod() + " " + mRequest.getUrl()
                + (mContent.isPresent() && mContent.get() instanceof CharSequence ? ", content=" + mContent.get() : "") + "}";
    }
}
