/*
 * Caches reverse-geocoding results in the SQLDelight ReverseGeocoderCache database, keyed by a
 * precision-8 geohash and the language's short code. get hashes a coordinate and maps the matching
 * row back to a Geolocation, or returns null. put turns a Geolocation into an entry tagged with
 * this cache's language. The adapter stores each Geohash column as its Long value.
 */
package de.obberix.calvin.naming.internal.geocoder

import com.squareup.sqldelight.ColumnAdapter
import com.squareup.sqldelight.db.SqlDriver
import de.obberix.calvin.data.Coordinate
import de.obberix.calvin.data.Geohash
import de.obberix.calvin.naming.geocoder.ReverseGeocoderLanguage
import de.obberix.calvin.naming.internal.Geolocation

internal class GeolocationCache(
    sqlDriver: SqlDriver,
    private val language: ReverseGeocoderLanguage
) {
    companion object {
        /**
         * Reads and writes Geohash columns through Geohash.value, so the column holds a Long.
         */
        private fun createAdapter(): GeolocationCacheEntry.Adapter {
            return GeolocationCacheEntry.Adapter(geohashAdapter = object : ColumnAdapter<Geohash, Long> {
                override fun decode(databaseValue: kotlin.Long): de.obberix.calvin.data.Geohash {
                    return Geohash(databaseValue)
                }

                override fun encode(value: de.obberix.calvin.data.Geohash): kotlin.Long {
                    return value.value
                }
            })
        }
    }

    private val database: ReverseGeocoderCache = ReverseGeocoderCache.invoke(
        driver = sqlDriver,
        geolocationCacheEntryAdapter = createAdapter()
    )

    private val queries: ReverseGeocoderCacheQueries
        get() = database.reverseGeocoderCacheQueries


    /**
     * Any coordinate in the same precision-8 cell hits the same entry and gets back that entry's
     * stored lat/lon, not the queried ones. SQLDelight's executeAsOneOrNull throws if more than
     * one row matches.
     */
    operator fun get(coordinate: Coordinate): Geolocation? {
        // This precision must equal the one in toCacheEntry, or lookups will never match stored
        // entries.
        val hash = Geohash(coordinate.lat, coordinate.lon, precision = 8)
        return database.reverseGeocoderCacheQueries
            .find(geohash = hash, languageCode = language.shortCode).executeAsOneOrNull()
            ?.toGeolocation()
    }

    fun put(location: Geolocation) {
        // The entry takes this cache's language, not anything from the location itself.
        queries.insert(location.toCacheEntry())
    }

    private fun Geolocation.toCacheEntry(): GeolocationCacheEntry {
        return GeolocationCacheEntry(
            geohash = Geohash(lat, lon, precision = 8),
            lat = lat,
            lon = lon,
            city = city,
            country = country,
            state = state,
            region = region,
            languageCode = language.shortCode
        )
    }

    /**
     * The language code is dropped, and the geohash is returned as its raw Long.
     */
    private fun GeolocationCacheEntry.toGeolocation(): Geolocation {
        return Geolocation(
            lat = lat,
            lon = lon,
            geohash = geohash.value,
            city = city,
            country = country,
            state = state,
            region = region
        )
    }
}
