/*
 * Holds an entry's typed EXIF values as immutable data; setValue returns a new instance instead of
 * changing this one.
 */
package com.brilaro.wdg.ds;

import com.brilaro.wdg.MetaTags;

import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * The EXIF values of an entry.
 */
public class DTTypedExif extends ImmutableDataTransfer<MetaTags.TypedExif> {

    public DTTypedExif(MetaTags.TypedExif value) {
        super(value);
    }

    @Override
    public DTTypedExif setValue(MetaTags.TypedExif value) {
        return new DTTypedExif(value);
    }
}
