package de.brilaro.ds.mediastore;

import std.Err;

/**
 * Why a media store lookup failed.
 */
public class MediaStoreError extends Err<MediaStoreError.Type> {

    public enum Type {
        /** the id does not name the root, a bucket or a media entry */
        InvalidId,
        /** the id is well formed but no entry has it */
        NotFound,
        /** the app may not read the media store */
        PermissionDenied,
        /** the content resolver gave no cursor */
        NoCursor,
        /** the query itself failed */
        QueryFailed
    }

    public MediaStoreError(Type type, String message) {
        super(type, message);
    }

    public MediaStoreError(Type type, Throwable cause) {
        super(type, cause);
    }
}
