/*
 * Container whose single list field gives the saved bucket JSON its top-level shape for Gson.
 */
package de.brilaro.cewe.applib.core.ui.views.filepicker;

import java.util.List;

public class PhotoBucketElementList {
    public List<PhotoBucketElement> mElements;

    public PhotoBucketElementList(List<PhotoBucketElement> elements) {
        mElements = elements;
    }
}
