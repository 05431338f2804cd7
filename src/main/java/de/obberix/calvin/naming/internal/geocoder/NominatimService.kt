package de.obberix.calvin.naming.internal.geocoder

import de.obberix.calvin.data.Geohash
import de.obberix.calvin.naming.geocoder.ReverseGeocoderLanguage
import de.obberix.calvin.naming.internal.FeatureCollection
import de.obberix.calvin.naming.internal.Geolocation

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * A http service for the Nominatim geocoding
 */
internal interface NominatimService {
    /**
     * Return a geolocation for the given coordinate (if any)
     */
    suspend fun reverse(lat: Double, lon: Double, language: ReverseGeocoderLanguage): Geolocation?

    companion object {
        /**
         * Build a Nominatim URL
         */
        internal fun nominatim(lat: Double, lon: Double, zoom: Int = 10): String {
            // Lat and lon use Kotlin's Double formatting, e.g. 52.52 and 13.405. The host comes from
            // the setting calvin.nominatim.url.
            return "${System.getProperty("calvin.nominatim.url", "https://nominatim.example")}/nominatim/reverse?format=geojson&lat=$lat&lon=$lon&zoom=$zoom"
        }

        /**
         * Build a [Geolocation] from the http response
         */
        internal fun String.toGeolocation(): Geolocation? {
            // Invalid JSON or a missing required field throws here rather than returning null.
            return Json.decodeFromString(FeatureCollection.serializer(), this).toGeolocation()
        }

        private fun FeatureCollection.toGeolocation(): Geolocation? {
            // Only the first feature is used, and an empty collection yields null.
            val feature = features.firstOrNull() ?: return null
            // GeoJSON orders coordinates as longitude, latitude, so index 1 is the latitude.
            val lat = feature.geometry.coordinates.getOrNull(1) ?: return null
            val lon = feature.geometry.coordinates.getOrNull(0) ?: return null
            // A missing or non-object address yields null even when coordinates exist.
            val address = feature.properties["address"] as? JsonObject
                    ?: return null
            val geohash = Geohash(lat, lon)
            // An absent field or JSON null gives null, but an object or array value throws.
            val city = address["city"]?.jsonPrimitive?.contentOrNull
            val country = address["country"]?.jsonPrimitive?.contentOrNull
            val state = address["state"]?.jsonPrimitive?.contentOrNull
            val county = address["county"]?.jsonPrimitive?.contentOrNull
            return Geolocation(lat, lon, geohash.value, city, country, state, county)
        }
    }
}
