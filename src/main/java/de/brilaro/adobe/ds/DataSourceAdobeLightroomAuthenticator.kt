/*
 * Runs the OAuth2 exchange with the Adobe auth service. On success it sets a new
 * AdobeLightroomClient, built from the access token, on the shared data source, where the query
 * class picks it up. Token requests are wrapped in runBlocking, which blocks the calling thread
 * until the exchange returns. Any Throwable is turned into the method's result by
 * toDSErrResultOrRethrowInterrupt.
 */
package de.brilaro.adobe.ds

import android.net.Uri
import de.brilaro.adobe.client.AdobeAuthClient
import de.brilaro.adobe.client.AdobeLightroomClient
import de.brilaro.adobe.ds.util.toDSErrResultOrRethrowInterrupt
import kotlinx.coroutines.runBlocking
import std.None
import std.Result
import std.datasource.DSErr
import std.datasource.abstractions.ds.DSAuthenticationOAuth2
import std.datasource.abstractions.ds.DSLogout
import java.net.URL

class DataSourceAdobeLightroomAuthenticator(private val dataSource: DataSourceAdobeLightroom): DSAuthenticationOAuth2, DSLogout {
    private val adobeService = AdobeAuthClient()

    override fun oauthStart(client: DSAuthenticationOAuth2.Client): URL {
        val locale = client.extra["locale"] as String?
        val scope = client.extra["scope"] as String?
        return URL(adobeService.getAuthUrl(client.id, client.redirectURL.toString(), locale, scope ?: "AdobeID,openid,lr_partner_apis,lr_partner_rendition_apis"))
    }

    override fun oauthFinish(client: DSAuthenticationOAuth2.Client, redirectURL: URL): Result<DSAuthenticationOAuth2.Token, DSErr> {
        return try {
            val response = redirectURL.toString()
            val uri = Uri.parse(response)
            // A redirect without a code query parameter throws here, and the catch turns that into
            // an error result instead of a token.
            val code = requireNotNull(uri.getQueryParameter("code"))
            val token = runBlocking {
                adobeService.submitAuthorizationCode(client.id, client.secret, client.redirectURL.toString(), code)
            }
            dataSource.client = AdobeLightroomClient(client.id, token.access_token)
            // The refresh token goes into the token's extra map under refresh_token, which is
            // where oauthUpdateAuthentication reads it back from.
            Result.ok(DSAuthenticationOAuth2.Token(token.access_token, token.token_type, mapOf("refresh_token" to token.refresh_token)))

        } catch (t: Throwable) {
            t.toDSErrResultOrRethrowInterrupt()
        }
    }

    override fun oauthUpdateAuthentication(client: DSAuthenticationOAuth2.Client, token: DSAuthenticationOAuth2.Token, validate: Boolean): Result<None, DSErr> {
        return try {
            val token = runBlocking {
                adobeService.submitRefreshToken(client.id, client.secret, client.redirectURL.toString(), token.extra["refresh_token"]!! as String)
            }
            dataSource.client = AdobeLightroomClient(client.id, token.access_token)
            if(validate) {
                // With validate set, a failing health check throws into the catch. The new client
                // has already replaced the old one by that point.
                runBlocking { dataSource.client?.health() }
            }

            Result.ok(None.NIL)

        } catch (t: Throwable) {
            t.toDSErrResultOrRethrowInterrupt()
        }
    }

    override fun logout(): Result<None, DSErr> {
        dataSource.client = null
        return Result.none()
    }

}
