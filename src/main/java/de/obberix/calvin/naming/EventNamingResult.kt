/*
 * Holds a naming result string, its source and a fallback flag, and calls freeze() in init.
 */
package de.obberix.calvin.naming

import de.obberix.calvin.internal.freeze

data class EventNamingResult(
    val result: String?,
    val source: EventNamingSource,
    val fallback: Boolean,
) {
    init {
        freeze()
    }
}
