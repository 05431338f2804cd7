package de.obberix.calvin.naming.internal.geocoder

import de.obberix.calvin.naming.geocoder.ReverseGeocoderLanguage
import de.obberix.calvin.naming.internal.Geolocation
import de.obberix.calvin.naming.internal.geocoder.NominatimService.Companion.toGeolocation

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * An http service for the Nominatim geocoding
 */
internal class KtorNominatimService(private val client: HttpClient) : NominatimService {
    /**
     * Performs a nominatim call with a timeout of 3 seconds
     */
    override suspend fun reverse(lat: Double, lon: Double, language: ReverseGeocoderLanguage): Geolocation? {
        // runCatching turns any failure, including the timeout's cancellation exception and JSON
        // errors, into null; the caller's own cancellation is passed on.
        return runCatching {
            val body = withTimeout(3000) {
                client.get<String>(NominatimService.nominatim(lat, lon)) {
                    header("Accept-Language", language.shortCode)
                }
            }
            // Lat and lon are replaced by the requested point, but the geohash stays the one built
            // from the returned feature.
            body.toGeolocation()?.copy(lat = lat, lon = lon)
        }.onFailure { if (it is CancellationException && it !is TimeoutCancellationException) throw it }.getOrNull()
    }
}
