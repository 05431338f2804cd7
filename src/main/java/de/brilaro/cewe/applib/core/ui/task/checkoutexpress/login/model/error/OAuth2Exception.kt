/*
 * Turns OAuth2 error responses into exceptions and tests any throwable for an authentication
 * denial. handleRedirectUri reads the error, error_description and error_uri query parameters and
 * passes them to fromErrorResponse. fromErrorResponse maps known codes through fromDSErr, so the
 * exception's cause comes from a DSErr of the matching type. isAuthenticationDenied relies on that
 * wrapping.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.error

import android.net.Uri
import std.datasource.DSErr
import std.getTraceSequence

class OAuth2Exception(message: String? = null, cause: Throwable? = null) : RuntimeException(message, cause) {
    companion object {
        /** Throws the OAuth2 error described by the query parameters of the redirect uri, if any */
        @Throws(OAuth2Exception::class)
        fun handleRedirectUri(redirectUri: Uri) {
            // handle error responses
            val error = redirectUri.getQueryParameter("error")
            // Only the error parameter decides; without it the method returns normally, whatever
            // the other parameters hold.
            if (error != null) {
                val description = redirectUri.getQueryParameter("error_description")
                val uri = redirectUri.getQueryParameter("error_uri")
                throw fromErrorResponse(error, description, uri)
            }
        }

        @Throws(OAuth2Exception::class)
        fun fromErrorResponse(error: String, errorDescription: String?, errorUri: String?): OAuth2Exception {
            val message = "Failed to receive token from redirectUri. Error: $error, Description: $errorDescription, errorUri: $errorUri"
            // Unknown codes get no DSErr cause, so isAuthenticationDenied is false for them;
            // invalid_grant, for example, maps to AuthenticationDenied and yields true.
            return when (error) {
                "server_error" -> fromDSErr(DSErr(DSErr.DSErrType.ServiceUnavailable, message))
                "temporarily_unavailable" -> fromDSErr(DSErr.downErr(message))
                "invalid_grant" -> fromDSErr(DSErr(DSErr.DSErrType.AuthenticationDenied, message))
                "invalid_scope" -> fromDSErr(DSErr(DSErr.DSErrType.ProtocolError, message))
                "access_denied" -> fromDSErr(DSErr(DSErr.DSErrType.AuthenticationDenied, message))
                "unsupported_response_type" -> fromDSErr(DSErr(DSErr.DSErrType.ProtocolError, message))
                "unauthorized_client" -> fromDSErr(DSErr(DSErr.DSErrType.AuthenticationDenied, message))
                "invalid_request" -> fromDSErr(DSErr(DSErr.DSErrType.ProtocolError, message))
                else -> OAuth2Exception("unkown error: $message")
            }
        }

        fun fromDSErr(err: DSErr) = OAuth2Exception(cause = err.asException())

        @JvmStatic
        fun isAuthenticationDenied(t: Throwable): Boolean {
            // Both conditions scan the whole sequence getTraceSequence yields for t, so the two
            // matches may sit at any positions in it.
            return getTraceSequence(t).any { it is OAuth2Exception } &&
                getTraceSequence(t).any { inner ->
                    inner is DSErr && inner.type == DSErr.DSErrType.AuthenticationDenied
                }
        }
    }
}
