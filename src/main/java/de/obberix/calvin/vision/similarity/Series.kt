/*
 * Holds the items of one series under a SeriesId.
 */
package de.obberix.calvin.vision.similarity

import de.obberix.calvin.data.SeriesId

data class Series<T>(val id: SeriesId, val values: List<T>)
