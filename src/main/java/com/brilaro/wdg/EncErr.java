package com.brilaro.wdg;

import std.Err;

/**
 * Why an image could not be encoded or written.
 */
public final class EncErr extends Err<EncErr.Type> {

    public enum Type {
        Io,
        Unsupported
    }

    public EncErr(Type type, Throwable cause) {
        super(type, cause);
    }

    public EncErr(Type type, String message) {
        super(type, message);
    }
}
