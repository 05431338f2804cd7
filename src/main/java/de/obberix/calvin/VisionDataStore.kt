package de.obberix.calvin

import de.obberix.calvin.data.MediaId
import de.obberix.calvin.data.VisionAttributes
import java.io.Closeable

/**
 * Stores the vision attributes evaluated for each media item.
 */
public interface VisionDataStore : Closeable {

    /** The stored attributes of the item, or null when nothing is stored for it. */
    public fun find(id: MediaId): VisionAttributes?

    public fun insert(id: MediaId, value: VisionAttributes)

    public fun deleteAll()

    /** A store over a driver handed in leaves the driver to its owner; stores owning one close it. */
    override fun close() {
    }
}
