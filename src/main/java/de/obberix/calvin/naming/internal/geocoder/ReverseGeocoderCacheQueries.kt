/*
 * Declares the lookup and insert queries for the reverse geocoding cache, run through SQLDelight's
 * Transacter.
 */
package de.obberix.calvin.naming.internal.geocoder

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter
import de.obberix.calvin.data.Geohash

internal interface ReverseGeocoderCacheQueries : Transacter {
  /**
   * The mapper receives each row's columns in this order, so callers can build their own type
   * instead of GeolocationCacheEntry.
   */
  public fun <T : Any> find(geohash: Geohash, languageCode: String, mapper: (geohash: Geohash, lat: Double, lon: Double, city: String?, country: String?, state: String?, region: String?, languageCode: String) -> T): Query<T>

  public fun find(geohash: Geohash, languageCode: String): Query<GeolocationCacheEntry>

  public fun insert(entry: GeolocationCacheEntry)
}
