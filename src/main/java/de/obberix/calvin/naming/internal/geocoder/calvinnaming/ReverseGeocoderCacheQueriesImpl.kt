/*
 * Runs the cache's SQL against the driver. find returns a live Query that selects rows by encoded
 * geohash and language code and maps each cursor row through a caller's mapper. insert writes an
 * entry as an upsert. Both paths turn a Geohash into the stored Long with the database's adapter,
 * so lookups match what was written. After each insert, every Query in the find list is notified
 * and can re-run.
 */
package de.obberix.calvin.naming.internal.geocoder.calvinnaming

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import de.obberix.calvin.data.Geohash
import de.obberix.calvin.naming.internal.geocoder.GeolocationCacheEntry
import de.obberix.calvin.naming.internal.geocoder.ReverseGeocoderCacheQueries

internal class ReverseGeocoderCacheQueriesImpl(
    internal val database: ReverseGeocoderCacheImpl,
    private val driver: SqlDriver,
) : TransacterImpl(driver), ReverseGeocoderCacheQueries {
    /**
     * Holds the registered find queries. insert notifies them after each write.
     */
    internal  val find: MutableList<Query<*>> = copyOnWriteList()

    /**
     * Columns are read by position in table order, because of SELECT *: 0 geohash, 1 lat, 2 lon, 3
     * city, 4 country, 5 state, 6 region, 7 languageCode. NOT NULL columns are forced with !!, and
     * nullable text columns pass null through to the mapper.
     */
    override fun <T : Any> find(
        geohash: Geohash,
        languageCode: String,
        mapper: (
            geohash: Geohash,
            lat: Double,
            lon: Double,
            city: String?,
            country: String?,
            state: String?,
            region: String?,
            languageCode: String,
        ) -> T,
    ): Query<T> =
        FindQuery(
            geohash = geohash,
            languageCode = languageCode,
        ) { cursor ->
            mapper(
                database.geolocationCacheEntryAdapter.geohashAdapter.decode(
                    cursor.getLong(0)!!,
                ),
                cursor.getDouble(1)!!,
                cursor.getDouble(2)!!,
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getString(6),
                cursor.getString(7)!!,
            )
        }

    /**
     * This overload uses a mapper that builds a GeolocationCacheEntry with the fields in column
     * order.
     */
    override fun find(
        geohash: Geohash,
        languageCode: String,
    ): Query<GeolocationCacheEntry> = find(geohash, languageCode) { geohash_, lat, lon, city, country, state, region, languageCode_ -> GeolocationCacheEntry(geohash_, lat, lon, city, country, state, region, languageCode_) }

    /**
     * geohash is the primary key, so a second insert with the same geohash replaces the earlier
     * row, even if its languageCode differs. The table therefore keeps one language per geohash.
     */
    override fun insert(entry: GeolocationCacheEntry) {
        driver.execute(
            identifier = -687986018,
            sql =
                """
                |INSERT OR REPLACE INTO GeolocationCacheEntry(geohash, lat, lon, city, country, state, region, languageCode)
                |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                """.trimMargin(),
            parameters = 8,
        ) {
            // Bind indices start at 1, one per placeholder, in the order of the column list.
            bindLong(
                index = 1,
                long =
                    database.geolocationCacheEntryAdapter.geohashAdapter.encode(
                        entry.geohash,
                    ),
            )
            bindDouble(
                index = 2,
                double = entry.lat,
            )
            bindDouble(
                index = 3,
                double = entry.lon,
            )
            bindString(
                index = 4,
                string = entry.city,
            )
            bindString(
                index = 5,
                string = entry.country,
            )
            bindString(
                index = 6,
                string = entry.state,
            )
            bindString(
                index = 7,
                string = entry.region,
            )
            bindString(
                index = 8,
                string = entry.languageCode,
            )
        }
        // Notifies with the same identifier as the statement, so observers of any find query
        // re-run with the new data.
        notifyQueries(-687986018) { database.reverseGeocoderCacheQueries.find }
    }

    /**
     * Keeps its arguments so that every execute, including re-runs after a notification, binds
     * them again.
     */
    private inner class FindQuery<out T : Any>(
        public val geohash: Geohash,
        public val languageCode: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(find, mapper) {
        override fun execute(): SqlCursor =
            driver.executeQuery(
                identifier = -447737122,
                sql =
                    """
                    |SELECT *
                    |FROM GeolocationCacheEntry
                    |WHERE geohash = ? AND languageCode = ?
                    """.trimMargin(),
                parameters = 2,
            ) {
                // Encoded with the same adapter as insert, so a geohash that was stored matches
                // the value bound here.
                bindLong(
                    index = 1,
                    long =
                        database.geolocationCacheEntryAdapter.geohashAdapter.encode(
                            geohash,
                        ),
                )
                bindString(
                    index = 2,
                    string = languageCode,
                )
            }

        /**
         * Gives the query a readable name of the form file:label.
         */
        override fun toString(): String = "ReverseGeocoderCache.sq:find"
    }
}
