package de.brilaro.picasa;

/**
 * What went wrong talking to PicasaWeb, typed by what the caller can do about it.
 */
public enum PicasaErrorType {
    /** the user declined the access */
    Unauthorized,
    /** the access token is not valid (any more) */
    InvalidAuthToken,
    /** the grant (code or refresh token) was refused, the token should be dropped */
    InvalidGrant,
    ResourceNotFound,
    /** the request was understood but not allowed as sent, or the answer could not be read */
    ProtocolError,
    Conflict,
    /** a failure worth retrying later, e.g. a timeout */
    ServiceDownRetryLater,
    ServiceUnavailable,
    TooManyRequests,
    Other,
    /** the transport failed */
    Http,
    BrokenChannel,
    LoadingInterruptedByApp
}
