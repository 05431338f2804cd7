/*
 * Builds an HTTP Basic Authorization header map for OAuth2 client authentication, URL encoding id
 * and secret before joining and Base64 encoding them.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model

import android.util.Base64
import java.net.URLEncoder

object Header {

    fun clientSecretBasicOf(clientId: String, clientSecret: String): Map<String, String> {
        val urlEncode: (String) -> String = { URLEncoder.encode(it, Charsets.UTF_8.name()) }
        val base64Encode: (String) -> String = { Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP) }

        // For example, id "a b" and secret "x" become "a+b:x" before encoding.
        val authStringEnc = base64Encode("${urlEncode(clientId)}:${urlEncode(clientSecret)}")
        return mapOf("Authorization" to "Basic $authStringEnc")
    }
}
