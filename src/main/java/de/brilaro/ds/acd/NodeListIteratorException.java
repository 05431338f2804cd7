package de.brilaro.ds.acd;

import std.datasource.DSErr;

/**
 * The node a listing starts from could not be had.
 */
public class NodeListIteratorException extends Exception {

    private final DSErr mErr;

    public NodeListIteratorException(DSErr err) {
        super(String.valueOf(err));
        mErr = err;
    }

    public DSErr getErr() {
        return mErr;
    }
}
