package de.obberix.calvin

import de.obberix.calvin.data.Coordinate
import de.obberix.calvin.data.MediaItem

internal const val MINUTE = 60_000L
internal const val HOUR = 60 * MINUTE
internal const val DAY = 24 * HOUR

internal val HAMBURG = Coordinate(53.5511, 9.9937)
internal val ROME = Coordinate(41.9028, 12.4964)

/** A 4000x3000 photo (not low resolution) unless another size is given. */
internal fun photo(id: String, timestamp: Long, coordinate: Coordinate? = null, width: Int = 4000, height: Int = 3000): MediaItem =
    MediaItem.from(id, timestamp, width, height, coordinate)!!
