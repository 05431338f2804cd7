/*
 * True when at least one media item has a coordinate.
 */
package de.obberix.calvin.data

fun Moment.hasGeoReference(): Boolean = mediaItems.any { it.metadata.coordinate != null }
