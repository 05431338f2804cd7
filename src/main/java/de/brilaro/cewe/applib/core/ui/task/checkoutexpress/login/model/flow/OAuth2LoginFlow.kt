/*
 * Runs an OAuth2 authorization-code login with PKCE and hands the resulting token to the XTCI
 * login. A flow is built from the first client strategy exception in the ordering details whose
 * connect strategy matches. The browser is sent to authorizationUri, which carries the challenge
 * derived from codeVerifier. login() later sends the same verifier, client credentials and the
 * redirect and state taken from the target URI to the token endpoint, so authorizationUri and
 * login() must be used on the same instance or on one restored from its parcel.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.flow

import android.content.Context
import android.net.Uri
import android.os.Parcelable
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.Credentials
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.error.OAuth2Exception
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.requests.TokenRequestByClientCredentialsInBody
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.util.UtilAuthXtci
import de.brilaro.cewe.xtci.XTCIException
import de.brilaro.cewe.xtci.XTCIServiceException
import de.brilaro.cewe.xtci.model.ClientStrategyException
import kotlinx.android.parcel.Parcelize

/**
 * A representation for the OAuth2 login flow (authorization code with PKCE). The setup is taken
 * from the ordering details: the client strategy exception with the connect strategy
 * "cdiscount-oauth2" carries the authorization target (userinsertTarget), the token endpoint
 * (connectTarget) and the encrypted client id (appId) and client secret (appSec), which are
 * decrypted with [Credentials].
 */
@Parcelize
data class OAuth2LoginFlow(
    private val oAuth2TargetUri: Uri,
    private val tokenEndpoint: Uri,
    private val clientId: String,
    private val clientSecret: String,
    private val codeVerifier: String = randomVerifier(),

    override val clearCookies: Boolean
) : LoginFlow, Parcelable {

    /**
     * Taken from the target URI's redirect_uri parameter, not from the URI passed to login(); the
     * !! throws if the target has no such parameter.
     */
    override val redirectUri
        get() = Uri.parse(oAuth2TargetUri.getQueryParameter("redirect_uri")!!)

    /**
     * Falls back to an empty string when the target URI has no state parameter.
     */
    private val state
        get() = oAuth2TargetUri.getQueryParameter("state") ?: ""


    /**
     * The challenge is the URL-safe Base64 SHA-256 of codeVerifier, so the token endpoint can
     * check it against the verifier that login() sends later.
     */
    override val authorizationUri: Uri
        get() = oAuth2TargetUri.buildUpon()
            .appendQueryParameter("client_id", clientId)
            .appendQueryParameter("code_challenge", LoginFlow.urlSafeBase64SHA256(codeVerifier))
            .appendQueryParameter("code_challenge_method", "S256")
            .build()

    @Throws(InterruptedException::class, OAuth2Exception::class, XTCIServiceException::class, XTCIException::class)
    override fun login(context: Context, redirectUri: Uri) {
        // Called on the raw redirect before its code parameter is read.
        OAuth2Exception.handleRedirectUri(redirectUri)
        val code = redirectUri.getQueryParameter("code") ?: throw OAuth2Exception("invalid redirect uri $redirectUri")
        // Sends this.redirectUri and state from the target URI rather than values from the
        // incoming redirect, together with the verifier whose hash went out in authorizationUri.
        val request =
            TokenRequestByClientCredentialsInBody(tokenEndpoint, clientId, clientSecret, this.redirectUri, code, state, codeVerifier)
        val token = request.getJSONTokenResponse()
        UtilAuthXtci.loginWithToken(context, token)
    }

    companion object {
        @Throws(XTCIException::class, XTCIServiceException::class, InterruptedException::class)
        fun tryCreateFromOrderingDetails(context: Context, clearCookies: Boolean): OAuth2LoginFlow? {
            val xtci = AbsApplicationCewe.getXtciService(context)
            // The return inside the inlined forEach leaves the whole function, so the first
            // matching entry wins; null lists or no match give null.
            xtci.orderingDetails.content.clientStrategyExceptions?.clientStrategyExceptions?.forEach { cse ->
                if (cse.connectStrategy == "cdiscount-oauth2") {
                    return ofClientStrategyException(cse, clearCookies)
                }
            }
            return null
        }

        /**
         * Draws 64 random bytes for each default verifier.
         */
        fun randomVerifier() = LoginFlow.urlSafeBase64RandomBytes(64)

        private fun ofClientStrategyException(cse: ClientStrategyException, clearCookies: Boolean): OAuth2LoginFlow {
            // codeVerifier is left at its default, so every flow built here gets a fresh verifier;
            // because the class is parcelable, that verifier survives being parcelled between
            // authorization and login().
            return OAuth2LoginFlow(Uri.parse(cse.userinsertTarget),
                Uri.parse(cse.connectTarget),
                Credentials.decrypt(cse.appId),
                Credentials.decrypt(cse.appSec),
                clearCookies = clearCookies)
        }

        /**
         * Builds a fixed strategy entry with the matching connect strategy, whose userinsertTarget
         * carries the redirect_uri and state that redirectUri and state read.
         */
        fun getTestClientStrategyException(): ClientStrategyException {
            var cse = ClientStrategyException()
            cse.appId = "61-22-180-168-15-167-83-248-143-48-152-141-122-13-190-14-253-178-51-49-25-86-169-44-45-163-190-58-71-95-8-143-77-159-63-58-105-255-235-61"
            cse.appSec = "221-66-2-142-36-60-71-17-63-222-174-146-99-47-41-98-144-226-128-162-71-224-226-114-150-236-7-65-164-178-141-25-10-154-163-34-70-169-180-209-218-250-40-192-81-221-21-65"
            cse.connectStrategy = "cdiscount-oauth2"
            cse.connectTarget = "https://auth.shop.example/v1/token"
            cse.logindataEditing = "0"
            cse.myAccountStrategy = "goto_url"
            cse.myAccountTarget = "https://auth.shop.example/v1/authorize?response_type=code&redirect_uri=https://sso.print.example/web/85044143/ssoRedirect.do&scope=user_profile+user_profile.address+user_profile.phone+user_profile.birthdate&state=comingFromHPSrandom"
            cse.passwordStrategy = "goto_url"
            cse.passwordTarget = "https://clients.shop.example/Account/LostPassWord.aspx?"
            cse.showAgbCheckbox = "1"
            cse.userinsertStrategy = "goto_url"
            cse.userinsertTarget = "https://auth.shop.example/v1/authorize?response_type=code&redirect_uri=https://sso.print.example/web/85044143/ssoRedirect.do&scope=user_profile+user_profile.address+user_profile.phone+user_profile.birthdate&state=comingFromHPSrandom"
            return cse
        }
    }
}
