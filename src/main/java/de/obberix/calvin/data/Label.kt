/*
 * Pairs a label string with a confidence, rejects confidences outside 0.0..1.0 (NaN included),
 * then freezes the instance.
 */
package de.obberix.calvin.data

import de.obberix.calvin.internal.freeze

@Poko
class Label(val label: String, val confidence: Float) {
    init {
        require(confidence in 0.0..1.0) { "AestheticsScore must be in 0.0..1.0 but was $confidence." }
        freeze()
    }
}
