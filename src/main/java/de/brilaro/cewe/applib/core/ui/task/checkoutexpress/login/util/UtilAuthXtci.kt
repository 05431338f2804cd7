/*
 * Helpers for signing a user in to the XTCI service. In the token path,
 * getClientStrategyExceptionWithConnectTarget supplies the strategy.
 * getAccessTokenResponseByPasswordAuth exchanges that strategy's app credentials, plus the user's
 * login and password, for a token response string. loginWithToken then logs in with that string
 * and checks the resulting session. tryAutoLogin instead reuses a login and password remembered in
 * the cart. The mutable USE_TEST_C_DISCOUNT_CLIENT flag is shared state that changes where every
 * later caller gets its strategy.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.util

import android.content.Context
import android.net.Uri
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.analytics.campaigns.CampaignManager
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.Credentials
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.error.OAuth2Exception
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.flow.OAuth2LoginFlow
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.requests.TokenRequestByPassword
import de.brilaro.cewe.xtci.XTCIException
import de.brilaro.cewe.xtci.XTCIServiceException
import de.brilaro.cewe.xtci.model.ClientStrategyException
import de.brilaro.cewe.xtci.model.User
import de.brilaro.core.concurrent.Interrupt
import std.datasource.DSErr

object UtilAuthXtci {

    /**
     * Marks if the test client strategy exception is used instead of the one from the ordering details
     */
    var USE_TEST_C_DISCOUNT_CLIENT = false

    /**
     * Get XTCI Access Token by password auth
     */
    @JvmStatic
    @Throws(OAuth2Exception::class, InterruptedException::class)
    fun getAccessTokenResponseByPasswordAuth(
        cse: ClientStrategyException,
        user: User
    ): String {
        // The app id and secret are held encrypted in the strategy and are decrypted only here,
        // right before the request is built.
        val appId = Credentials.decrypt(cse.appId)
        val appSec = Credentials.decrypt(cse.appSec)
        val connectTarget = Uri.parse(cse.connectTarget)
        val username = user.login.value
        val password = user.pwd.value

        val tokenRequest = TokenRequestByPassword(
            uri = connectTarget,
            appId,
            appSec,
            username,
            password
        )
        // The response is returned as a raw string, which is the form loginWithToken takes.
        return tokenRequest.getJSONTokenResponse()
    }

    /**
     * Try to login using the received XTCI Access Token
     */
    @Throws(
        InterruptedException::class,
        OAuth2Exception::class,
        XTCIServiceException::class,
        XTCIException::class
    )
    fun loginWithToken(
        context: Context,
        tokenResponse: String,
    ) {
        AbsApplicationCewe.getXtciService(context).apply {
            loginWithToken(null, tokenResponse)
            // The login call can return without throwing and still leave no valid session. In that
            // case the service is logged out, and an AuthenticationDenied DSErr is wrapped in an
            // OAuth2Exception and thrown.
            if (isSessionValid) {
                return
            } else {
                logout()
                throw OAuth2Exception.fromDSErr(
                    DSErr(
                        DSErr.DSErrType.AuthenticationDenied,
                        "Could not login user on XTCI by token"
                    )
                )
            }
        }
    }

    /**
     * Tries to login on XTCI.
     *
     * @return true if the login has worked
     */
    @JvmStatic
    @Throws(InterruptedException::class)
    fun tryAutoLogin(context: Context): Boolean {
        val xtciService = AbsApplicationCewe.getMXtciService(context).xtci
        // xtciservice is already logged in!
        if (xtciService.isLoggedIn) {
            // Returns early without touching the cart or tracking a new login.
            return true
        }
        val cart = AbsApplicationCewe.getMCart(context)
        val login = cart.rememberedLogin
        // The remembered password is read only when a remembered login exists.
        val password = login?.let { cart.rememberedPassword }
        // without a remembered login there is nothing to reuse
        if (login == null || password == null) {
            return false
        }
        return try {
            xtciService.login(login, password)
            // The login is tracked only after xtciService.login returns without throwing.
            CampaignManager.getInstance(context).track().login(false)
            true
        } catch (e: Throwable) {
            // Each caught throwable goes to Interrupt.rethrow first, and anything it does not
            // rethrow becomes a false result.
            Interrupt.rethrow(e)
            false
        }
    }

    /**
     * Get the ClientStrategyException instance to be used for retrieving a XTCI Access Token
     */
    @JvmStatic
    @Throws(InterruptedException::class, XTCIException::class, XTCIServiceException::class)
    fun getClientStrategyExceptionWithConnectTarget(context: Context): ClientStrategyException? {
        return if (USE_TEST_C_DISCOUNT_CLIENT) {
            // When the test flag is set, the ordering details are never queried.
            OAuth2LoginFlow.getTestClientStrategyException()
        } else {
            // Picks the first strategy that has a connect target, which the token request later
            // parses as its URI. The result is null when the list is missing, is empty, or none of
            // its entries has a connect target.
            AbsApplicationCewe.getXtciService(context)
                .orderingDetails.content.clientStrategyExceptions?.clientStrategyExceptions?.firstOrNull { it.connectTarget != null }
        }
    }
}
