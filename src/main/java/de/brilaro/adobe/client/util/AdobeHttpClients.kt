/*
 * Builds two CIO-backed Ktor clients that share one lenient JSON configuration: the API client
 * adds auth headers to every request and wraps the serializer in AdobeJsonSerializer, while the
 * auth client does neither.
 */
package de.brilaro.adobe.client.util

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.features.defaultRequest
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.json.serializer.KotlinxSerializer
import io.ktor.http.ContentType
import kotlinx.serialization.json.Json

/**
 * Unknown keys are ignored so extra response fields don't fail decoding; lenient mode accepts
 * relaxed JSON syntax.
 */
internal val SparseJson = Json {
    ignoreUnknownKeys = true
    isLenient = true
}

/**
 * Creates an HTTP client that sends the given API key and bearer token with every request.
 */
fun AdobeHttpClient(apiKey: String, accessToken: String) = HttpClient(CIO) {
    install(JsonFeature) {
        serializer = AdobeJsonSerializer(KotlinxSerializer(SparseJson))
        // Accepting any content type lets JsonFeature decode responses as JSON whatever type the
        // server declares.
        acceptContentTypes = listOf(ContentType.Any)
    }
    defaultRequest {
        headers["Authorization"] = "Bearer $accessToken"
        headers["X-Api-Key"] = apiKey
    }
    addDefaultResponseValidationWithErrorContent()
}

/**
 * This client sends no default headers and keeps JsonFeature's default accepted content types.
 */
fun AdobeAuthHttpClient() = HttpClient(CIO) {
    install(JsonFeature) {
        serializer = KotlinxSerializer(SparseJson)
    }
    addDefaultResponseValidationWithErrorContent()
}
