package de.obberix.calvin.naming

/** Where the name of an event came from. */
enum class EventNamingSource {
    /** The event has no geo reference, so no geocoder was asked. */
    NONE,

    /** The online reverse geocoder (Nominatim). */
    REMOTE,

    /** The bundled offline world database. */
    LOCAL,
}
