/*
 * Extension members on the ReverseGeocoderCache class reference return the schema object and build
 * the implementation. Callers can work through ReverseGeocoderCache::class without naming the
 * implementation class.
 */
package de.obberix.calvin.naming.internal.geocoder.calvinnaming

import com.squareup.sqldelight.db.SqlDriver
import de.obberix.calvin.naming.internal.geocoder.GeolocationCacheEntry
import de.obberix.calvin.naming.internal.geocoder.ReverseGeocoderCache
import kotlin.reflect.KClass

internal val KClass<ReverseGeocoderCache>.schema: SqlDriver.Schema
    get() = ReverseGeocoderCacheImpl.Schema

internal fun KClass<ReverseGeocoderCache>.newInstance(
    driver: SqlDriver,
    geolocationCacheEntryAdapter: GeolocationCacheEntry.Adapter,
): ReverseGeocoderCache = ReverseGeocoderCacheImpl(driver, geolocationCacheEntryAdapter)
