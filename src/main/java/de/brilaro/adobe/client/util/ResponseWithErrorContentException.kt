/*
 * Wraps a failed HTTP response in an exception that carries its status code and, when readable,
 * its JSON error body. fromResponse asks parseErrorContent to decode the body, then builds the
 * exception from the response and the result. parseErrorContent returns null at the first missing
 * piece: no content type, a non-JSON type, no client, no JsonFeature or no serializer.
 */
package de.brilaro.adobe.client.util

import io.ktor.client.call.typeInfo
import io.ktor.client.features.feature
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.utils.io.readRemaining
import kotlinx.serialization.Serializable

class ResponseWithErrorContentException(private val httpResponse: HttpResponse,
                                        val content: ErrorContent?): IllegalStateException() {
    /**
     * Every field has a default, so a JSON body that sets only some of these keys still decodes.
     */
    @Serializable
    data class ErrorContent(
        val code: Int? = null,
        val description: String = "",
        val error: String = "",
        val error_description: String = "",
        val error_uri: String = ""
    )

    /**
     * Read once at construction from the response's status, e.g. 404 for a not-found reply.
     */
    val statusCode = httpResponse.status.value

    override val message: String
        get() = "Bad response: $httpResponse Content: $content"

    companion object {
        /**
         * Reads the body as [ErrorContent] if it is JSON and the client has a [JsonFeature], otherwise null.
         */
        suspend fun HttpResponse.parseErrorContent(): ErrorContent? {
            val response = this
            val contentType = response.contentType() ?: return null
            // Parameters are dropped first, so "application/json; charset=utf-8" still matches.
            if(!ContentType.Application.Json.match(contentType.withoutParameters())) return null
            val client = response.call.client ?: return null
            val feature = client.feature(JsonFeature) ?: return null
            val conv = feature.serializer ?: return null
            val info = typeInfo<ErrorContent>()
            // Reads the remaining body bytes and decodes them with the client's JSON serializer.
            return conv.read(info, response.content.readRemaining()) as ErrorContent
        }

        suspend fun fromResponse(response: HttpResponse) = ResponseWithErrorContentException(
            response, response.parseErrorContent())
    }
}
