/*
 * Reverse geocodes coordinates through a cache in front of a remote service: each coordinate is
 * looked up in a lazily built GeolocationCache first, and NominatimService is asked only on a
 * miss. Coordinates that neither source resolves are dropped from the result.
 */
package de.obberix.calvin.naming.internal.geocoder

import com.squareup.sqldelight.db.SqlDriver

import de.obberix.calvin.data.Coordinate
import de.obberix.calvin.internal.freeze
import de.obberix.calvin.naming.geocoder.ReverseGeocoderLanguage
import de.obberix.calvin.naming.internal.Geolocation

/**
 * A reverse geocoder for remote apis (e.g. nominatim)
 */
internal abstract class RemoteReverseGeocoder(
        private val sqlDriver: SqlDriver,
        private val language: ReverseGeocoderLanguage,
        private val nominatimService: NominatimService,
) : ReverseGeocoder {
    private val cache: GeolocationCache by lazy {
        GeolocationCache(sqlDriver, language)
    }

    init {
        freeze()
    }

    /**
         * Perform all reverse geocoding calls on the given coordinates and caches the result
         */
        override suspend fun search(coordinates: List<Coordinate>): List<Geolocation> {
            return coordinates.mapNotNull { coordinate ->
                cache[coordinate] ?: nominatimService.reverse(coordinate.lat, coordinate.lon, language)
                    ?.also {
                        // Only service hits are stored; a null answer is not cached, so that
                        // coordinate goes to the service again on the next search.
                        cache.put(it)
                    }
            }.freeze()
        }

        override fun close() {
            runCatching {
                sqlDriver.close()
            }
        }
    }
