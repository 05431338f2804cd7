package de.obberix.calvin.naming.internal.geocoder

import de.obberix.calvin.data.Coordinate
import de.obberix.calvin.naming.internal.Geolocation
import java.io.Closeable

/** Looks up the places of coordinates. */
interface ReverseGeocoder : Closeable {
    suspend fun search(coordinates: List<Coordinate>): List<Geolocation>
}
