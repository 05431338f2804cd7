package de.brilaro.acd;

/**
 * Kinds of failure talking to Amazon Drive.
 */
public enum ACDErrorType {
    /** the user declined the sign-in */
    Unauthorized,
    /** the access token is not (any more) valid */
    InvalidAuthToken,
    /** the grant (code or refresh token) was refused */
    InvalidGrant,
    ResourceNotFound,
    ProtocolError,
    Conflict,
    TooManyRequests,
    ServiceDownRetryLater,
    ServiceUnavailable,
    /** the transport failed */
    Http,
    BrokenChannel,
    LoadingInterruptedByApp,
    Other
}
