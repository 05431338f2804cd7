/*
 * Serializable GeoJSON feature with a Point geometry, an optional bounding box, and untyped
 * properties kept as raw JSON elements.
 */
package de.obberix.calvin.naming.internal

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class Feature(
    val type: String = "Feature",
    val geometry: Point,
    val bbox: List<Double>? = null,
    val properties: Map<String, JsonElement> = emptyMap()
)
