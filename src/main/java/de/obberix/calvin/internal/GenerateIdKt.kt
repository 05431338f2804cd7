/*
 * Derives an order-independent hex SHA-256 id from the sorted media id values.
 */
package de.obberix.calvin.internal

import de.obberix.calvin.data.MediaId

internal fun List<MediaId>.generateId(): String {
    return this.sorted().joinToString(separator = "") { it.value }.getSha256().lowercase()
}
