package de.obberix.calvin.naming.internal.geocoder

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

/**
 * Entries are looked up by a numeric geohash together with a language code.
 */
internal interface ReverseGeocoderCacheQueries : Transacter {
  public fun find_v_0cr4w(geohash_: Long, language: String): Query<GeolocationCacheEntry>

  public fun insert(GeolocationCacheEntry: GeolocationCacheEntry)
}
