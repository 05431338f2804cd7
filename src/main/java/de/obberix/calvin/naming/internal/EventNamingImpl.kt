/*
 * Gives an event a place name: without a geo reference it answers at once with no name, otherwise
 * the remote geocoder is tried first and the local one only when the remote naming returns null.
 * Both geocoders are wrapped by DefaultEventNaming, and close releases both of them and the HTTP
 * client if this instance holds one.
 */
package de.obberix.calvin.naming.internal

import android.content.Context
import de.obberix.calvin.data.Coordinate
import de.obberix.calvin.data.Event
import de.obberix.calvin.data.hasGeoReference
import de.obberix.calvin.internal.closeQuietly
import de.obberix.calvin.naming.EventNaming
import de.obberix.calvin.naming.EventNamingResult
import de.obberix.calvin.naming.EventNamingSource
import de.obberix.calvin.naming.geocoder.ReverseGeocoderLanguage
import de.obberix.calvin.naming.internal.geocoder.AndroidLocalReverseGeocoder
import de.obberix.calvin.naming.internal.geocoder.AndroidRemoteReverseGeocoder
import de.obberix.calvin.naming.internal.geocoder.KtorNominatimService
import de.obberix.calvin.naming.internal.geocoder.ReverseGeocoder
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO

/**
 * Names an event through Nominatim; when that finds nothing (offline, no answer) the bundled world
 * database names it, marked as fallback so callers can ask again later.
 */
internal class EventNamingImpl(
    private val remoteGeocoder: ReverseGeocoder,
    private val localGeocoder: ReverseGeocoder,
    private val httpClient: HttpClient? = null,
) : EventNaming {

    /**
     * The client built here is passed on as httpClient, so close also closes it; through the
     * primary constructor without a client, the caller keeps ownership of it.
     */
    constructor(context: Context, language: ReverseGeocoderLanguage, httpClient: HttpClient = HttpClient(CIO)) : this(
        AndroidRemoteReverseGeocoder(context, language, KtorNominatimService(httpClient)),
        AndroidLocalReverseGeocoder(context, language),
        httpClient,
    )

    private val remoteNaming = DefaultEventNaming(remoteGeocoder)
    private val localNaming = DefaultEventNaming(localGeocoder)

    override suspend fun name(event: Event, coordinate: Coordinate?): EventNamingResult {
        if (!event.hasGeoReference()) {
            return EventNamingResult(null, EventNamingSource.NONE, fallback = false)
        }
        remoteNaming.name(event)?.let {
            return EventNamingResult(it, EventNamingSource.REMOTE, fallback = false)
        }
        // fallback is true here even when the local naming finds no name either.
        return EventNamingResult(localNaming.name(event), EventNamingSource.LOCAL, fallback = true)
    }

    /**
     * The geocoders are closed before the client that the remote one sends its requests through.
     */
    override fun close() {
        remoteGeocoder.closeQuietly()
        localGeocoder.closeQuietly()
        httpClient?.close()
    }
}
