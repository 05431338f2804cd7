/*
 * GeoJSON-style point value: a type tag that defaults to "Point", plus a coordinate list.
 */
package de.obberix.calvin.naming.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class Point(
    private val type: String = "Point",
    val coordinates: List<Double>
)
