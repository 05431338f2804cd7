package de.brilaro.DataSourceGooglePhotos;

import de.brilaro.google.exceptions.GoogleException;

import std.datasource.DSErr;

/**
 * Turns failed Google Photos calls into data source errors by their HTTP status.
 */
final class ExceptionMapper
{
    private ExceptionMapper()
    {
    }

    /**
     * Not signed in, or the token was refused; cause may be null.
     */
    static DSErr createAuthDenied(GoogleException cause)
    {
        return cause == null ? new DSErr(DSErr.DSErrType.AuthenticationDenied) : new DSErr(DSErr.DSErrType.AuthenticationDenied, cause);
    }

    static DSErr mapException(GoogleException e)
    {
        switch (e.getStatus())
        {
            case 401:
            case 403:
                return createAuthDenied(e);
            case 400:
            case 404:
                // an unknown or malformed id
                return new DSErr(DSErr.DSErrType.ResourceNotFound, e);
            case 429:
                return DSErr.throttleErr(e.getMessage());
            case 500:
            case 503:
                return DSErr.downErr(e);
            default:
                return DSErr.channelIoErr(e.getMessage(), e);
        }
    }
}
