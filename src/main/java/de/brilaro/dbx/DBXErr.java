package de.brilaro.dbx;

import std.Err;
import std.Optional;

/**
 * A failure talking to Dropbox, typed by what the caller can do about it.
 */
public class DBXErr extends Err<DBXErr.DBXErrType> {

    public enum DBXErrType {
        /** the user declined, or the token is not valid (any more) */
        Unauthorized,
        /** the OAuth exchange itself failed */
        BadOAuth,
        BadInputParameter,
        /** the request was understood but not allowed as sent */
        ProtocolError,
        /** the answer could not be read */
        ProtocolGarbage,
        PathNotFound,
        MalformedPath,
        NotModified,
        TooManyRequests,
        TooManyEntries,
        QuotaExceeded,
        UnsupportedImage,
        /** the transport failed */
        Http,
        TemporarilyUnavailable
    }

    public DBXErr(DBXErrType type) {
        super(type);
    }

    public DBXErr(DBXErrType type, String description) {
        super(type, description);
    }

    public DBXErr(DBXErrType type, Err<?> cause) {
        super(type, cause);
    }

    /**
     * The text Dropbox or the client gave with the error, if any.
     */
    public Optional<String> getDescription() {
        return Optional.some(getMessage());
    }
}
