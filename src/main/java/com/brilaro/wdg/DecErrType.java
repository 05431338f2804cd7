package com.brilaro.wdg;

/**
 * Why an image could not be decoded.
 */
public enum DecErrType {
    /**
     * The data source could not deliver the data.
     */
    DataSource,
    Io,
    Corrupted,
    OutOfMemory
}
