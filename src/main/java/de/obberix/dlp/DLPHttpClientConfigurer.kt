/*
 * Works as a function value applied to a CIO client configuration, reading the owning DLP's config
 * only when invoked.
 */
package de.obberix.dlp

import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.cio.CIOEngineConfig
import io.ktor.client.features.HttpResponseValidator
import io.ktor.client.features.HttpTimeout
import io.ktor.client.features.json.JsonFeature

/**
 * Configures the HTTP client of a [DLP] instance: JSON handling, timeouts from its config and response validation.
 */
internal class DLPHttpClientConfigurer(private val dlp: DLP) : (HttpClientConfig<CIOEngineConfig>) -> Unit {
    override fun invoke(config: HttpClientConfig<CIOEngineConfig>) {
        config.install(JsonFeature, DLPJsonConfigurer)

        // The timeouts come from DLPConfig, whose equality ignores them, so equal configs can
        // still yield clients with different timeouts.
        config.install(HttpTimeout) {
            requestTimeoutMillis = dlp.config.requestTimeoutMillis
            connectTimeoutMillis = dlp.config.connectTimeoutMillis
            socketTimeoutMillis = dlp.config.socketTimeoutMillis
        }

        config.HttpResponseValidator {
            // Ktor calls this for each response; a validator rejects one by throwing.
            validateResponse { DLP.responseValidator(it) }
        }
    }
}
