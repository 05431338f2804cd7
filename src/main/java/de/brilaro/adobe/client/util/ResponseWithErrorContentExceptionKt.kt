/*
 * Installs a response validator that throws a ResponseWithErrorContentException, with any parsed
 * error body, for every status of 300 or more.
 */
@file:JvmName("ResponseWithErrorContentExceptionKt")

package de.brilaro.adobe.client.util

import io.ktor.client.HttpClientConfig
import io.ktor.client.call.save
import io.ktor.client.features.HttpCallValidator

fun HttpClientConfig<*>.addDefaultResponseValidationWithErrorContent() {
    // Replaces Ktor's own validation, which would throw before the error content is read.
    expectSuccess = false
    this.install(HttpCallValidator) {
        validateResponse { response ->
            val statusCode = response.status.value
            val originCall = response.call
            // For example, 200 or 204 return here, while 301, 404 or 500 go on to throw.
            if (statusCode < 300) return@validateResponse
            // Buffers the body so that fromResponse can read it.
            val clientException = originCall.save()
            throw ResponseWithErrorContentException.fromResponse(clientException.response)
        }
    }
}
