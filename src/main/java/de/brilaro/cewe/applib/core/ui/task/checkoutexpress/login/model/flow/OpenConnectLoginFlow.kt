/*
 * Runs an OpenID Connect style login for an ordering-details entry. The authorize URL comes from
 * the entry's userinsertTarget, the client id from its appId after Credentials.decrypt, and a
 * random nonce is made once per instance. authorizationUri is built for the browser step,
 * redirectUri is where the browser lands, and login forwards that landing URI's parameters as JSON
 * to UtilAuthXtci. The nonce goes through the Parcel, so a restored instance keeps the value that
 * was sent.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.flow

import android.content.Context
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.Credentials
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.error.OAuth2Exception
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.util.UtilAuthXtci
import de.brilaro.cewe.xtci.XTCIException
import de.brilaro.cewe.xtci.XTCIServiceException
import de.brilaro.cewe.xtci.model.ClientStrategyException

/*
 * login-flow-redirect-to-auth-endpoint-with-client-id-and-nonce-and-use-xtci-capabilities
 */
data class OpenConnectLoginFlow(
    private val openConnectTargetUri: Uri,
    private val clientId: String,
    private val nonce: String = randomNonce(),
    override val clearCookies: Boolean
) : LoginFlow {

    companion object {
        /**
         * No nonce is passed here, so each call gets a new one from the default argument.
         */
        private fun ofClientStrategyException(
            cse: ClientStrategyException,
            clearCookies: Boolean
        ): OpenConnectLoginFlow =
            OpenConnectLoginFlow(
                openConnectTargetUri = Uri.parse(cse.userinsertTarget),
                clientId = Credentials.decrypt(cse.appId),
                clearCookies = clearCookies
            )

        /**
         * Keeps at most the first 32 characters of what LoginFlow.urlSafeBase64RandomBytes(32)
         * returns.
         */
        private fun randomNonce(): String = LoginFlow.urlSafeBase64RandomBytes(32).take(32)

        @Throws(XTCIException::class, XTCIServiceException::class, InterruptedException::class)
        fun tryCreateFromOrderingDetails(context: Context, clearCookies: Boolean): OpenConnectLoginFlow? {
            // Returns null when there are no client strategy exceptions or none has the expected
            // connectStrategy, and uses only the first match when several exist.
            return AbsApplicationCewe
                .getXtciService(context)
                .orderingDetails
                .content
                .clientStrategyExceptions
                ?.clientStrategyExceptions
                ?.firstOrNull { it.connectStrategy == "fnac-openconnect" }
                ?.let { cse ->
                    ofClientStrategyException(cse, clearCookies)
                }
        }

        val testClientStrategyException: ClientStrategyException
            get() {
                // Its connectStrategy equals the one tryCreateFromOrderingDetails searches for, so
                // ofClientStrategyException would accept it.
                return ClientStrategyException().apply {
                    appId = "APP_ID_PLACEHOLDER"
                    appSec = "APP_SECRET_PLACEHOLDER"
                    connectStrategy = "fnac-openconnect"
                    connectTarget = "https://secure.shop.example/identity/server/connect/token"
                    logindataEditing = "0"
                    myAccountStrategy = "default"
                    myAccountTarget = null
                    passwordStrategy = "goto_url"
                    passwordTarget = "https://secure.shop.example/account/reset-password"
                    showAgbCheckbox = "1"
                    userinsertStrategy = "goto_url"
                    userinsertTarget =
                        "https://secure.shop.example/identity/server/connect/authorize?response_type=id_token&amp;response_mode=form_post&amp;scope=openid+profile+email+phone+address&amp;redirect_uri=https://test.photoservice.example/web/85018455/ssoRedirect.do&amp;state=comingFromHPS9efee761303aac36dccf71c0286332eb"
                }
            }

        @JvmField
        val CREATOR: Parcelable.Creator<OpenConnectLoginFlow> = object : Parcelable.Creator<OpenConnectLoginFlow> {
            // Reads in exactly the order writeToParcel writes, and any missing value fails the
            // non-null assertion. Passing the stored nonce keeps the default from making a new
            // one.
            override fun createFromParcel(parcel: Parcel): OpenConnectLoginFlow = OpenConnectLoginFlow(
                openConnectTargetUri = parcel.readParcelable(OpenConnectLoginFlow::class.java.classLoader)!!,
                clientId = parcel.readString()!!,
                nonce = parcel.readString()!!,
                clearCookies = parcel.readInt() != 0
            )

            override fun newArray(size: Int): Array<OpenConnectLoginFlow?> = arrayOfNulls(size)
        }
    }

    override val redirectUri: Uri
        get() {
            // Throws if the target URL has no redirect_uri query parameter.
            return Uri.parse(openConnectTargetUri.getQueryParameter("redirect_uri")!!)
        }

    override val authorizationUri: Uri
        get() = openConnectTargetUri
            .buildUpon()
            .appendQueryParameter("client_id", clientId)
            .appendQueryParameter("nonce", nonce)
            .build()

    @Throws(InterruptedException::class, OAuth2Exception::class, XTCIServiceException::class, XTCIException::class)
    override fun login(context: Context, redirectUri: Uri) {
        // Each query parameter becomes one JSON member, and a repeated name keeps only its first
        // value. For example, ?id_token=a&state=s gives {"id_token":"a","state":"s"}.
        val redirectData = redirectUri.queryParameterNames.associateWith { redirectUri.getQueryParameter(it) }
        val redirectJson = Gson().toJson(redirectData)!!
        UtilAuthXtci.loginWithToken(context, redirectJson)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(openConnectTargetUri, flags)
        parcel.writeString(clientId)
        parcel.writeString(nonce)
        // Booleans are stored as 1 or 0, and createFromParcel turns them back with != 0.
        parcel.writeInt(if (clearCookies) 1 else 0)
    }
}
