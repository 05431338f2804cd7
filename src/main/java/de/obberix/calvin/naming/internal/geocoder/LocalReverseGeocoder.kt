/*
 * Answers reverse geocoding lookups from a local SQLite database: a lazily created WorldDao
 * queries each coordinate in the configured language, and coordinates without a match are dropped,
 * so the result may be shorter than the input list.
 */
package de.obberix.calvin.naming.internal.geocoder

import com.squareup.sqldelight.db.SqlDriver

import de.obberix.calvin.data.Coordinate
import de.obberix.calvin.internal.freeze
import de.obberix.calvin.naming.geocoder.ReverseGeocoderLanguage
import de.obberix.calvin.naming.internal.Geolocation

/**
 * A reverse geocoder for local a sqlite db
 */
internal abstract class LocalReverseGeocoder(
        private val sqlDriver: SqlDriver,
        private val language: ReverseGeocoderLanguage
) : ReverseGeocoder {
    private val dao: WorldDao by lazy {
        WorldDao(sqlDriver)
    }

    init {
        freeze()
    }

    /**
     * Perform all reverse geocoding lookups on the given coordinates
     */
    override suspend fun search(coordinates: List<Coordinate>): List<Geolocation> {
        return coordinates.mapNotNull { coordinate ->
            dao.query(language, coordinate.lat, coordinate.lon)
        }.freeze()
    }

    /**
     * Any exception from closing the driver is swallowed, so close never throws.
     */
    override fun close() {
        runCatching {
            sqlDriver.close()
        }
    }
}
