/*
 * Reverse-geocodes a coordinate against the world database by finding the nearest city. It takes
 * the precision-4 geohash cell of the point and the cells from neighbourhood(). Then it selects
 * every city in those cells, resolving each name through language fallbacks. The row closest by
 * haversine distance wins. createIndices adds the indices on the join keys and on geohash_4 that
 * this query filters and joins on.
 */
package de.obberix.calvin.naming.internal.geocoder

import com.squareup.sqldelight.db.SqlDriver
import de.obberix.calvin.data.Geohash
import de.obberix.calvin.internal.haversine
import de.obberix.calvin.naming.geocoder.DEFAULT_LANGUAGE_CODE
import de.obberix.calvin.naming.geocoder.ReverseGeocoderLanguage
import de.obberix.calvin.naming.internal.Geolocation

internal class WorldDao(private val sqlDriver: SqlDriver) {
    internal fun query(language: ReverseGeocoderLanguage, lat: Double, lon: Double): Geolocation? {
        val geoPos = Geohash(lat, lon, 4)
        // The numeric geohash values are inlined as an SQL IN list such as "(a, b, c)", using
        // joinToString's default ", " separator.
        val geohashes = geoPos.neighbourhood().joinToString(prefix = "(", postfix = ")") { it.value.toString() }
        // Each name prefers the requested language's column, then the default language's, then the
        // local one. The column names are built from shortCode, so a column must exist for each
        // code used. LEFT JOINs keep cities that have no admin, island or region row; those names
        // come back null.
        val pRes = """
            SELECT geohash, geohash_4,
            IFNULL(cities.name_${language.shortCode}, IFNULL(cities.name_${DEFAULT_LANGUAGE_CODE.shortCode}, cities.name_local)) as name,
            IFNULL(name_admin_2_${language.shortCode}, IFNULL(name_admin_2_${DEFAULT_LANGUAGE_CODE.shortCode}, name_admin_2_local)) as name_admin_2,
            IFNULL(name_admin_4_${language.shortCode}, IFNULL(name_admin_4_${DEFAULT_LANGUAGE_CODE.shortCode}, name_admin_4_local)) as name_admin_4,
            IFNULL(islands.name_${language.shortCode}, IFNULL(islands.name_${DEFAULT_LANGUAGE_CODE.shortCode}, islands.name_local)) as islands_name,
            IFNULL(regions.name_${language.shortCode}, IFNULL(regions.name_${DEFAULT_LANGUAGE_CODE.shortCode}, regions.name_local)) as regions_name
            FROM cities
            LEFT JOIN admin_levels ON admin_levels.id = cities.id_admin
            LEFT JOIN islands ON islands.id = cities.id_island
            LEFT JOIN regions ON regions.id = cities.id_region
            WHERE geohash_4 IN $geohashes
            """.trimIndent()
        val tuples = mutableListOf<Geolocation>()
        // The values are inlined, so no parameters are bound; a null identifier asks the driver
        // not to cache the statement.
        val cursor = sqlDriver.executeQuery(null, pRes, 0, null)
        try {
            while (cursor.next()) {
                // Column 0 is the city's full geohash, decoded to a point for the distance
                // comparison. A NULL geohash makes requireNotNull throw IllegalArgumentException.
                val geoHash = Geohash(requireNotNull(cursor.getLong(0)))
                val (pLat, pLon) = geoHash.toLatLon()
                val geohash4 = requireNotNull(cursor.getLong(1))
                val cityname = cursor.getString(2)
                val name_admin_2 = cursor.getString(3)
                val name_admin_4 = cursor.getString(4)
                val islandsName = cursor.getString(5)
                val regionsName = cursor.getString(6)
                // regionsName is passed before islandsName, the reverse of the column order.
                tuples.add(Geolocation(pLat, pLon, geohash4, cityname, name_admin_2, name_admin_4, regionsName, islandsName))
            }
        } finally {
            cursor.close()
        }
        // Returns null when no rows matched; if distances tie, the first row in cursor order wins.
        return tuples.minByOrNull { haversine(it.lat, it.lon, lat, lon) }
    }

    companion object {
        /**
         * The id columns get UNIQUE indices. geohash_4 gets a non-unique one, because many cities
         * share a cell.
         */
        fun createIndices(sqlDriver: SqlDriver) {
            createIndex(sqlDriver, "admin_levels", "index_admin", "id", true)
            createIndex(sqlDriver, "cities", "index_cities", "geohash_4")
            createIndex(sqlDriver, "islands", "index_island", "id", true)
            createIndex(sqlDriver, "regions", "index_regions", "id", true)
        }

        private fun createIndex(driver: SqlDriver, table: String, index: String, column: String, isUnique: Boolean = false) {
            val sqlCreateRemoteIndex = buildString {
                // For example, this builds "CREATE UNIQUE INDEX index_admin ON admin_levels(id);".
                append("CREATE ").append(if (isUnique) "UNIQUE" else "").append(" INDEX ")
                append(index).append(" ON ").append(table).append("(").append(column).append(");")
            }
            driver.currentTransaction()
            driver.execute(null, sqlCreateRemoteIndex, 0, null)
        }

    }
}
