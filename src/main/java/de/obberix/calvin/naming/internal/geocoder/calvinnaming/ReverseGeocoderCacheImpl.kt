/*
 * Stores reverse-geocoding results in a SQLDelight database. It joins a driver and a geohash
 * adapter into one queries object that shares that adapter. The nested Schema builds the single
 * GeolocationCacheEntry table for new databases and upgrades older ones by their version number.
 * Callers should run Schema.create or Schema.migrate on the driver before using the queries.
 */
package de.obberix.calvin.naming.internal.geocoder.calvinnaming

import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import de.obberix.calvin.naming.internal.geocoder.GeolocationCacheEntry
import de.obberix.calvin.naming.internal.geocoder.ReverseGeocoderCache

internal class ReverseGeocoderCacheImpl(
    driver: SqlDriver,
    internal val geolocationCacheEntryAdapter: GeolocationCacheEntry.Adapter,
) : TransacterImpl(driver),
    ReverseGeocoderCache {
    /**
     * The queries object gets this database so it can reach the geohash adapter and the find
     * listener list that insert notifies.
     */
    override val reverseGeocoderCacheQueries: ReverseGeocoderCacheQueriesImpl =
        ReverseGeocoderCacheQueriesImpl(this, driver)

    internal object Schema : SqlDriver.Schema {
        // Version 2 is the layout that create builds, and migrate upgrades version-1 databases to
        // it.
        override val version: Int
            get() = 2

        // A new database is built straight at version 2 with languageCode included, so it needs no
        // migration step.
        override fun create(driver: SqlDriver) {
            driver.execute(
                identifier = null,
                sql =
                    """
                    |CREATE TABLE GeolocationCacheEntry (
                    |    geohash INTEGER PRIMARY KEY, -- SQLite 64 bit INTEGER fits into Kotlin.Long
                    |    lat REAL NOT NULL,
                    |    lon REAL NOT NULL,
                    |    city TEXT,
                    |    country TEXT,
                    |    state TEXT,
                    |    region TEXT,
                    |    languageCode TEXT NOT NULL
                    |)
                    """.trimMargin(),
                parameters = 0,
            )
            driver.execute(
                identifier = null,
                sql = "CREATE INDEX GeolocationCacheEntry_index  ON GeolocationCacheEntry(geohash)",
                parameters = 0,
            )
        }

        override fun migrate(
            driver: SqlDriver,
            oldVersion: Int,
            newVersion: Int,
        ) {
            // For example, old 1 and new 2 adds the column, while old 2 and new 2 does nothing.
            // SQLite needs a default when adding a NOT NULL column, so existing rows get 'de'.
            if (oldVersion <= 1 && newVersion > 1) {
                driver.execute(null, "ALTER TABLE GeolocationCacheEntry ADD COLUMN languageCode TEXT NOT NULL DEFAULT 'de'", 0)
            }
        }
    }
}
