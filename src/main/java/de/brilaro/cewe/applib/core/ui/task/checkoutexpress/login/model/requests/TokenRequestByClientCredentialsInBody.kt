/*
 * Builds the form fields of a request that exchanges an authorization code for tokens. Client id
 * and secret go in as plain body fields, along with the redirect URI as a string, the state and
 * the code verifier. The map is built anew on each read.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.requests

import android.net.Uri

/**
 * OAuth2 authorization code grant (with PKCE verifier); the client credentials go in the form body.
 */
class TokenRequestByClientCredentialsInBody(
    override val endpoint: Uri,
    private val clientId: String,
    private val clientSecret: String,
    private val redirectUri: Uri,
    private val code: String,
    private val state: String,
    private val codeVerifier: String
) : TokenRequest {

    override val body: Map<String, String>
        get() = mapOf(
            "grant_type" to "authorization_code",
            "code" to code,
            "redirect_uri" to redirectUri.toString(),
            "client_id" to clientId,
            "client_secret" to clientSecret,
            "state" to state,
            "code_verifier" to codeVerifier
        )
}
