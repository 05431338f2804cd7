/*
 * Entry to the reverse geocoder's cache database: Schema creates its tables through a SqlDriver,
 * and invoke opens it over a driver with the adapter for GeolocationCacheEntry columns, giving
 * access to its queries and transactions.
 */
package de.obberix.calvin.naming.internal.geocoder

import com.squareup.sqldelight.Transacter
import com.squareup.sqldelight.db.SqlDriver
import de.obberix.calvin.naming.internal.geocoder.calvinnaming.newInstance
import de.obberix.calvin.naming.internal.geocoder.calvinnaming.schema

internal interface ReverseGeocoderCache : Transacter {
  public val reverseGeocoderCacheQueries: ReverseGeocoderCacheQueries

  public companion object {
    public val Schema: SqlDriver.Schema
      get() = ReverseGeocoderCache::class.schema

    public operator fun invoke(driver: SqlDriver, geolocationCacheEntryAdapter: GeolocationCacheEntry.Adapter):
        ReverseGeocoderCache = ReverseGeocoderCache::class.newInstance(driver, geolocationCacheEntryAdapter)
  }
}
