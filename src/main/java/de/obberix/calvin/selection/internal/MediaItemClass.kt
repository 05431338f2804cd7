package de.obberix.calvin.selection.internal

import de.obberix.calvin.data.MediaItem
import de.obberix.calvin.data.isConvenience
import de.obberix.calvin.data.isLowRes

/**
 * A regular photo (no screenshot, not low resolution, no convenience shot such as a receipt) that
 * stands for itself or for its series.
 */
internal fun MediaItem.isPrimaryMediaItem(representsSeries: Boolean): Boolean =
    isRegular() && representsSeries

/**
 * A regular photo that is a near duplicate within a series it does not represent.
 */
internal fun MediaItem.isSecondaryMediaItem(representsSeries: Boolean): Boolean =
    isRegular() && !representsSeries

private fun MediaItem.isRegular(): Boolean = !metadata.screenshot && !isLowRes() && !isConvenience
