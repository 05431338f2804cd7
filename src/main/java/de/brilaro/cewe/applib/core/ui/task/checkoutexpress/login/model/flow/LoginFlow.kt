package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.flow

import android.content.Context
import android.net.Uri
import android.os.Parcelable
import android.util.Base64
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.error.OAuth2Exception
import java.security.MessageDigest
import java.security.SecureRandom

/** Generic interface for a login flow */
interface LoginFlow : Parcelable {

    val redirectUri: Uri

    /**
     * The authorization uri of the flow
     */
    val authorizationUri: Uri?

    /**
     * Whether the cookies of the browser session should be cleared.
     */
    val clearCookies: Boolean

    /**
     * Triggers the login process for the corresponding login flow type.
     */
    @Throws(InterruptedException::class, OAuth2Exception::class)
    fun login(context: Context, redirectUri: Uri)

    companion object {
        // Unpadded output is ceil(count * 4 / 3) characters, so 32 bytes give 43.
        fun urlSafeBase64RandomBytes(count: Int): String {
            val buf = ByteArray(count)
            SecureRandom().nextBytes(buf)
            return urlSafeBase64(buf)
        }

        fun urlSafeBase64SHA256(value: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            // Characters outside US-ASCII are encoded as '?', so different inputs can hash alike.
            return urlSafeBase64(digest.digest(value.toByteArray(Charsets.US_ASCII)))
        }

        private fun urlSafeBase64(bytes: ByteArray): String {
            // Uses '-' and '_' without padding or line breaks, so the result fits in a query
            // parameter; a 32-byte SHA-256 digest gives 43 characters.
            return Base64.encodeToString(bytes, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
        }
    }
}
