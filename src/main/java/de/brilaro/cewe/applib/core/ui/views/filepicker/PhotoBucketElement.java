/*
 * Wraps one id as the unit that the bucket stores and writes to JSON.
 */
package de.brilaro.cewe.applib.core.ui.views.filepicker;

import std.datasource.abstractions.dao.Id;

public class PhotoBucketElement {
    public Id mElementId;

    public PhotoBucketElement(Id wannabeId) {
        mElementId = wannabeId;
    }
}
