/*
 * Contract for a media set that takes a smart-selection result and then reports top-ranked media,
 * a recommended count and its scoring state.
 */
package de.brilaro.cewe.applib.core.maic.service.model

import de.obberix.calvin.selection.SmartSelectionResult

interface MaicEvaluatableCollection {
    val media: List<MaicMedia>
    val recommendImageCount: Int
    fun getTopMedia(count: Int): List<MaicMedia>

    val isScored: Boolean

    fun setEvaluationResult(result: EvaluationResult?)

    data class EvaluationResult(var result: SmartSelectionResult)
}
