package de.obberix.dlp

import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.json.serializer.KotlinxSerializer
import kotlinx.serialization.json.Json

/**
 * Reads the portal's JSON with kotlinx.serialization; fields the models don't know are skipped.
 */
internal object DLPJsonConfigurer : (JsonFeature.Config) -> Unit {
    override fun invoke(config: JsonFeature.Config) {
        config.serializer = KotlinxSerializer(Json { ignoreUnknownKeys = true })
    }
}
