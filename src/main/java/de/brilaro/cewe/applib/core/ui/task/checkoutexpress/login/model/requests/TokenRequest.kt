/*
 * Posts a form for an OAuth2 token and returns the raw JSON text only when it holds an access
 * token. Implementers give the endpoint and may override header and body, which are empty by
 * default.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.requests

import android.net.Uri
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.error.OAuth2Exception
import de.brilaro.core.concurrent.Interrupt
import de.brilaro.core.json.JSONException
import de.brilaro.core.json.JSONObject
import de.brilaro.httpclient.HTTPRequestBuilder

interface TokenRequest {

    val endpoint: Uri

    val header: Map<String, String>
        get() = emptyMap()

    val body: Map<String, String>
        get() = emptyMap()

    @Throws(InterruptedException::class, OAuth2Exception::class)
    fun getJSONTokenResponse(): String =
        HTTPRequestBuilder
            .postForm(
                endpoint.toString(),
                header,
                body
            )
            .getOrThrowCause {
                // Interrupt.rethrow sees the failure first. If it returns, the original cause is
                // thrown unchanged.
                Interrupt.rethrow(it)
                throw it
            }
            .let { response ->
                val responseString = response.responseContent.asNullable()
                // The HTTP status code is never checked, so an error status with a JSON error body
                // still reaches the error branch.
                if (responseString.isNullOrBlank())
                    throw OAuth2Exception("Empty response content. Response Code: ${response.code}")

                @Suppress("TooGenericExceptionCaught")
                val json = try {
                    JSONObject(responseString)
                } catch (cause: JSONException) {
                    throw OAuth2Exception("Response could not be parsed to JSON. Response Code: ${response.code}", cause)
                }

                // access_token wins when both keys are present, and the unparsed string is
                // returned rather than the JSONObject.
                if (json.has("access_token")) responseString
                else if (json.has("error"))
                    // Only error is required. error_description and error_uri become null when
                    // absent.
                    throw OAuth2Exception.fromErrorResponse(
                        json.getString("error"),
                        json.optString("error_description", null),
                        json.optString("error_uri", null)
                    )
                else throw OAuth2Exception("Response JSON does neither contain an access token nor an error. Response Code: ${response.code}")
            }
}
