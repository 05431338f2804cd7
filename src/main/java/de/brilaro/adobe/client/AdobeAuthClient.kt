/*
 * Builds the browser sign-in link for an authorization-code flow, and trades either an
 * authorization code or a refresh token for a Token by posting a form to the token endpoint. Both
 * trades go through submitTokenRequest and differ only in the token field and grant_type. The host
 * is read from a system property on every use, so a change takes effect on the next call. Each
 * instance owns one HTTP client, which close releases.
 */
package de.brilaro.adobe.client

import android.net.Uri
import de.brilaro.adobe.client.response.Token
import de.brilaro.adobe.client.util.AdobeAuthHttpClient
import io.ktor.client.request.forms.submitForm
import io.ktor.http.Parameters
import io.ktor.http.ParametersBuilder
import java.io.Closeable

class AdobeAuthClient : Closeable {
    private val authClient = AdobeAuthHttpClient()

    // Posts the form parameters built by the block to the token endpoint and reads the response as a Token.
    private suspend fun submitTokenRequest(block: ParametersBuilder.() -> Unit): Token {
        // Parameters.build freezes whatever the block appends, in call order; a name appended
        // twice keeps both values.
        val parameters = Parameters.build { block(this) }
        return authClient.submitForm(
            url = "$imsUrl/ims/token/v3",
            formParameters = parameters
        )
    }

    fun getAuthUrl(
        clientId: String,
        redirectUri: String,
        locale: String? = null,
        scope: String = "AdobeID,openid,lr_partner_apis,lr_partner_rendition_apis",
        state: String? = null
    ): String {
        // Uri.Builder encodes each value, and the parameters appear in the order written below; a
        // null locale or state is left out entirely.
        return Uri.parse("$imsUrl/ims/authorize/v2").buildUpon().apply {
            appendQueryParameter("response_type", "code")
            appendQueryParameter("scope", scope)
            if (locale != null) {
                appendQueryParameter("locale", locale)
            }
            if (state != null) {
                // The state is placed raw inside a JSON-like wrapper under the key st, so a state
                // of 42 becomes {"st":42}.
                appendQueryParameter("state", "{\"st\":$state}")
            }
            appendQueryParameter("client_id", clientId)
            appendQueryParameter("redirect_uri", redirectUri)
        }.build().toString()
    }

    suspend fun submitAuthorizationCode(
        clientId: String,
        clientSecret: String,
        redirectUri: String,
        code: String
    ): Token {
        return submitTokenRequest {
            append("client_id", clientId)
            append("client_secret", clientSecret)
            append("redirect_uri", redirectUri)
            append("code", code)
            append("grant_type", "authorization_code")
        }
    }

    /**
     * The client credentials and redirect_uri are sent just as in the code exchange.
     */
    suspend fun submitRefreshToken(
        clientId: String,
        clientSecret: String,
        redirectUri: String,
        refreshToken: String
    ): Token {
        return submitTokenRequest {
            append("client_id", clientId)
            append("client_secret", clientSecret)
            append("redirect_uri", redirectUri)
            append("refresh_token", refreshToken)
            append("grant_type", "refresh_token")
        }
    }

    override fun close() {
        authClient.close()
    }

    companion object {
        /** The sign-in host; the setting adobe.ims.url points it elsewhere. */
        private val imsUrl: String
            get() = System.getProperty("adobe.ims.url", "https://ims-na1.adobelogin.com")
    }
}
