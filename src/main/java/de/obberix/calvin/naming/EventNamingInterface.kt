package de.obberix.calvin.naming

import de.obberix.calvin.data.Coordinate
import de.obberix.calvin.data.Event
import java.io.Closeable

/**
 * Names events after the places their photos were taken at.
 */
interface EventNaming : Closeable {

    suspend fun name(event: Event, coordinate: Coordinate?): EventNamingResult

    companion object
}
