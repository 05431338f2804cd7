/*
 * Merges fresh vision attributes into a copy of a media item.
 */
package de.obberix.calvin.data

internal fun MediaItem.assign(attributes: VisionAttributes?): MediaItem {
    // Each non-null new field wins, and otherwise the existing value is kept, so a merge never
    // clears a field: a stored score plus new attributes holding only faces yields both. Null
    // attributes return this item unchanged.
    return if (attributes != null)
        this.copy(
            visionAttributes = VisionAttributes(
                aestheticsScore = attributes.aestheticsScore ?: this.visionAttributes?.aestheticsScore,
                aestheticsAttributes = attributes.aestheticsAttributes ?: this.visionAttributes?.aestheticsAttributes,
                convenienceClassification = attributes.convenienceClassification
                    ?: this.visionAttributes?.convenienceClassification,
                featurePrint = attributes.featurePrint ?: this.visionAttributes?.featurePrint,
                faces = attributes.faces ?: this.visionAttributes?.faces,
                labels = attributes.labels ?: this.visionAttributes?.labels
            )
        )
    else this
}
