/*
 * Builds a password-grant token request. Only grant type, username and password go in the body,
 * while Header.clientSecretBasicOf turns client id and secret into the request header.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.requests

import android.net.Uri
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.Header

/**
 * OAuth2 resource owner password grant; the client authenticates by basic auth.
 */
class TokenRequestByPassword(
    uri: Uri,
    private val clientId: String,
    private val clientSecret: String,
    private val username: String,
    private val password: String
) : TokenRequest {

    override val endpoint: Uri = uri

    override val header: Map<String, String>
        get() = Header.clientSecretBasicOf(clientId, clientSecret)

    override val body: Map<String, String>
        get() = mapOf(
            "grant_type" to "password",
            "username" to username,
            "password" to password
        )
}
