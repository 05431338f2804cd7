/*
 * Compares width over height for landscape items, and height over width otherwise, against 2.35; a
 * 4000 by 1500 landscape item gives 2.67 and counts as a panorama.
 */
package de.obberix.calvin.selection.internal

import de.obberix.calvin.data.MediaItem
import de.obberix.calvin.data.isLandscape

internal fun MediaItem.isPanorama(): Boolean {
    return if (isLandscape) {
        metadata.width.toDouble() / metadata.height.toDouble() > 2.35
    } else {
        metadata.height.toDouble() / metadata.width.toDouble() > 2.35
    }
}
