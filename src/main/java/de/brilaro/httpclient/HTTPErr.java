package de.brilaro.httpclient;

import std.Err;
import std.Optional;

/**
 * A request that did not get a response: a transport failure, an interruption, an invalid URL, or
 * a failure of the code that read the response. An HTTP status of an answered request is no
 * HTTPErr; it is in the response.
 */
public class HTTPErr extends Err<HTTPErr.HTTPErrType> {
    public enum HTTPErrType {
        /** connecting, sending or receiving failed, including timeouts */
        Io,
        /** the calling thread was interrupted */
        Interrupted,
        /** the URL can not be parsed */
        InvalidURL,
        /** the response handler failed */
        Handler
    }

    public HTTPErr(HTTPErrType type, String message) {
        super(type, message);
    }

    public HTTPErr(HTTPErrType type, String message, Throwable cause) {
        super(type, message, cause);
    }

    public HTTPErr(HTTPErrType type, String message, Err<?> cause) {
        super(type, message, cause);
    }

    /**
     * The causing Err, if there is one (callers take it as an Optional of their own Err type).
     */
    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Optional getCauseErr() {
        return super.getCauseErr();
    }
}
