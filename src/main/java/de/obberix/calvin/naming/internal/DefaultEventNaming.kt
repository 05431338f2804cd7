/*
 * Picks a place name for an event from its media coordinates. getLocation buckets coordinates by
 * geohash, reverse-geocodes one coordinate per bucket and weights each result by bucket size.
 * getMostCommonValueByKey finds the top value and weight at each address level. The getRadius
 * spread and these weights then decide which level is returned.
 */
package de.obberix.calvin.naming.internal

import de.obberix.calvin.data.Coordinate
import de.obberix.calvin.data.Event
import de.obberix.calvin.data.Geohash
import de.obberix.calvin.data.hasGeoReference
import de.obberix.calvin.internal.centroid
import de.obberix.calvin.internal.freeze
import de.obberix.calvin.internal.haversine
import de.obberix.calvin.naming.internal.geocoder.ReverseGeocoder

class DefaultEventNaming(
    private val reverseGeocoder: ReverseGeocoder,
) {

    init {
        freeze()
    }

    /**
     * Events without a geo reference get null, with no geocoder call.
     */
    suspend fun name(event: Event): String? = with(event) {
        return if (hasGeoReference()) {
            getLocation(event)
        } else {
            null
        }
    }

    private suspend fun getLocation(event: Event): String? {
        val stypy = event.mediaItems.mapNotNull { it.metadata.coordinate }
        // Drops the first and last tenth by list order before measuring spread: 10 coordinates
        // keep indices 1 to 8, and a single coordinate leaves an empty list.
        val slicedTypy = stypy.slice((stypy.size * 0.1).toInt() until (stypy.size * 0.9).toInt())
        val radius = getRadius(slicedTypy)
        val geohashes = mutableMapOf<Geohash, MutableList<Coordinate>>()
        stypy.forEach {
            // Coordinates in the same level-6 geohash cell share one bucket.
            val geohash = Geohash(it.lat, it.lon, 6)
            geohashes.getOrPut(geohash) { mutableListOf() }.add(it)
        }
        val locationFrequencies = mutableListOf<LocationFrequency>()
        geohashes.forEach { entry -> // [geohash at lvl 6 -> coordinateList]
            val coordinate = entry.value.first()
            // Only the bucket's first coordinate is geocoded and weighted by bucket size; buckets
            // with no result add nothing, so later totals count only geocoded media.
            reverseGeocoder.search(listOf(coordinate)).firstOrNull()?.apply {
                locationFrequencies.add(LocationFrequency(this, entry.value.size))
            }
        } // get sorted locations by frequency
        val state = getMostCommonValueByKey(locationFrequencies, Geolocation::stateKey)
        val region = getMostCommonValueByKey(locationFrequencies, Geolocation::regionKey)
        val locality = getMostCommonValueByKey(locationFrequencies, Geolocation::localityKey)
        val featureName = getMostCommonValueByKey(locationFrequencies, Geolocation::featureNameKey)
        val subLocality = getMostCommonValueByKey(locationFrequencies, Geolocation::subLocalityKey)
        // A radius under 15, or a state holding over 80% of counted media, chooses between state
        // and feature name: state 10 against feature 4 gives state, since 5 > 4.
        if (radius < 15 || state.second > locationFrequencies.sumOf { it.count } * 0.8) {
            val idx = if (state.second * 0.5 > featureName.second) 0 else 4
            return listOf(state, region, locality, subLocality, featureName).getOrNull(idx)?.first
        } else if (featureName.first != null && featureName.second > region.second * 0.5) {
            return listOf(state, region, locality, subLocality, featureName).getOrNull(4)?.first
        } else if (subLocality.first != null && subLocality.second > region.second * 0.45) {
            return listOf(
                state,
                region,
                locality,
                subLocality,
                featureName
            ).getOrNull(3)?.first
        } else { // get region or locality
            if (region.first != null && locality.first != null) {
                // Locality wins only when region's count is under 0.6 of locality's: region 5 and
                // locality 10 give 5 < 6, so locality.
                val idx = if (region.second < locality.second * 0.6) 2 else 1
                return listOf(state, region, locality, subLocality, featureName).getOrNull(idx)?.first
            } else {
                return null
            }
        }
    }

    private fun getMostCommonValueByKey(
        locationFrequencies: List<LocationFrequency>,
        key: Geolocation.() -> String?,
    ): Pair<String?, Int> {
        // Sums counts per non-null value, breaks equal sums by the larger string, and yields null
        // with 0 on empty input.
        val grouped = locationFrequencies.filter { it.location.key() != null }.groupBy { it.location.key() }
            .entries
            .sortedWith(compareByDescending<Map.Entry<String?, List<LocationFrequency>>> { e ->
                e.value.sumOf { it.count }
            }.thenByDescending { it.key })
        val key = grouped.firstOrNull()
        return key?.key to (key?.value?.sumOf { it.count } ?: 0)
    }

    // Largest distance of any coordinate from the centroid of all coordinates.
    private fun getRadius(stypy: List<Coordinate>): Double {
        // An empty list gives 0.0, whether centroid returns null or the sequence is empty.
        val centroid = stypy.centroid() ?: return 0.0
        return stypy.asSequence()
            .map { haversine(centroid, it) }
            .maxOrNull() ?: 0.0
    }

    data class LocationFrequency(
        val location: Geolocation,
        val count: Int,
    )
}
