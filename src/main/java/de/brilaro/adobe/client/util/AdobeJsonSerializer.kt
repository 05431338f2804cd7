package de.brilaro.adobe.client.util

import io.ktor.client.features.json.JsonSerializer
import io.ktor.utils.io.core.ByteReadPacket
import io.ktor.utils.io.core.Input
import io.ktor.utils.io.core.readText

/**
 * Lightroom puts "while (1) {}" in front of its JSON bodies; it is cut off before the delegate
 * decodes.
 */
class AdobeJsonSerializer(private val delegate: JsonSerializer) : JsonSerializer by delegate {

    @Suppress("DEPRECATION", "OverridingDeprecatedMember")
    override fun read(type: io.ktor.client.call.TypeInfo, body: Input): Any =
        delegate.read(type, strip(body))

    override fun read(type: io.ktor.util.reflect.TypeInfo, body: Input): Any =
        delegate.read(type, strip(body))

    private fun strip(body: Input): Input =
        ByteReadPacket(body.readText().trimStart().removePrefix("while (1) {}").toByteArray())
}
