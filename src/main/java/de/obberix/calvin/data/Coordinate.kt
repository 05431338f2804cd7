/*
 * Immutable latitude/longitude pair whose constructor throws IllegalArgumentException outside
 * [-90, 90] and [-180, 180]. The factory `from` returns null instead of throwing. Equality and
 * hashing compare both doubles, and the component functions allow destructuring as (lat, lon).
 */
package de.obberix.calvin.data

import de.obberix.calvin.internal.freeze

class Coordinate(
    val lat: Double,
    val lon: Double
) {

    init {
        freeze()

        // Bounds are inclusive: lat 90.0 with lon -180.0 passes, but lat 90.1 throws, and NaN
        // fails every comparison.
        if (isInRange(lat, lon).not()) {
            throw IllegalArgumentException("Coordinate is ouf of range [coordinate=$this]")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Coordinate) return false

        if (!lat.equals(other.lat)) return false
        if (!lon.equals(other.lon)) return false

        return true
    }

    override fun hashCode(): Int {
        return lat.hashCode() * 31 + lon.hashCode()
    }

    override fun toString(): String {
        return "Coordinate(lat=$lat, lon=$lon)"
    }

    operator fun component1() = lat

    operator fun component2() = lon

    companion object {

        @JvmStatic
        fun from(lat: Double?, lon: Double?): Coordinate? {
            // Null or out-of-range input yields null here instead of the constructor's exception,
            // so from(91.0, 0.0) returns null.
            return if (lat == null || lon == null || isInRange(lat, lon).not()) {
                null
            } else {
                Coordinate(lat, lon)
            }
        }

        private fun isInRange(lat: Double?, lon: Double?): Boolean {
            return lat != null
                    && lon != null
                    && lat >= -90.0
                    && lat <= 90.0
                    && lon >= -180.0
                    && lon <= 180.0
        }

    }

}
