/*
 * Location record of coordinates, a Long geohash and optional place names; each instance is passed
 * to freeze during construction.
 */
package de.obberix.calvin.naming.internal

import de.obberix.calvin.internal.freeze

data class Geolocation(
    val lat: Double,
    val lon: Double,
    val geohash: Long,
    val city: String? = null,
    val country: String? = null,
    val state: String? = null,
    val region: String? = null,
    val island: String? = null
) {
    init {
        freeze(this)
    }
}
