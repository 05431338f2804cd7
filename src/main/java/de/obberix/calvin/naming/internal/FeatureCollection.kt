/*
 * GeoJSON collection of Feature entries; licence has no default, so serialized input must supply
 * it, even as null.
 */
package de.obberix.calvin.naming.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class FeatureCollection(
    val type: String = "FeatureCollection",
    val licence: String?,
    val features: List<Feature> = emptyList()
)
