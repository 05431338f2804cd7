package com.brilaro.wdg.ds;

import com.brilaro.wdg.ImageInfo;

import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * The image information of an entry (size after rotation, EXIF values).
 */
public class DTImageInfo extends ImmutableDataTransfer<ImageInfo> {

    public DTImageInfo(ImageInfo value) {
        super(value);
    }

    @Override
    public DTImageInfo setValue(ImageInfo value) {
        return new DTImageInfo(value);
    }
}
