package de.brilaro.ds.mediastore;

import std.datasource.DTOFactory;

/**
 * Makes the media store's own fields known to the DTO serialization, once at app start.
 */
public class MediaStoreStaticInit {
    private static boolean done;

    public static synchronized void init() {
        if (done) return;
        DTOFactory.getFactory().registerSerializer(new DTLocation.DTOJSLocation());
        done = true;
    }
}
