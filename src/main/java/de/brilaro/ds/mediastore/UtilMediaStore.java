package de.brilaro.ds.mediastore;

import std.Lang;
import std.datasource.DTO;
import std.datasource.Iterator;

public class UtilMediaStore {

    /**
     * Closes the cursor behind a media store iterator; other iterators hold nothing and are only
     * destroyed if they can be.
     */
    public static void closeIterator(Iterator<DTO> iterator) {
        if (iterator instanceof MediaStoreIterator) {
            ((MediaStoreIterator) iterator).close();
        } else {
            Lang.destroy(iterator);
        }
    }
}
