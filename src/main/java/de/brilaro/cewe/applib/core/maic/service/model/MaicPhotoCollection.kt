/*
 * Loads media for the given ids through MediaCollector at construction and indexes them by id
 * string. setEvaluationResult stores a SmartSelectionResult. getTopMedia and recommendImageCount
 * read from that result, and until one is set they return an empty list and 0.
 */
package de.brilaro.cewe.applib.core.maic.service.model

import android.content.Context
import de.obberix.calvin.selection.SmartSelectionResult
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.maic.service.MediaCollector
import std.datasource.abstractions.dao.Id

class MaicPhotoCollection(context: Context, val ids: List<Id>) : MaicEvaluatableCollection {

    /**
     * Collected eagerly in the constructor, so creating this object runs the media scan on the
     * calling thread.
     */
    private val maicMedia: List<MaicMedia> = run {
        val pool = AbsApplicationCewe.getDatasourcePool(context)
        val cfg = MediaCollector.Config(pool, imagesToScan = ids)
        MediaCollector.collectMedia(cfg)
    }
    /**
     * Keyed by id.toString() so that lookups can use the string id values from the selection
     * result.
     */
    private val maicMediaById = HashMap<String, MaicMedia>().apply {
        maicMedia.forEach {
            this[it.id.toString()] = it
        }
    }

    private var smartSelectionResult: SmartSelectionResult? = null

    override val media: List<MaicMedia>
        get() = maicMedia

    override fun getTopMedia(count: Int): List<MaicMedia> {
        if (count <= 0) {
            return emptyList()
        }
        smartSelectionResult?.let {
            val result = ArrayList<MaicMedia>()
            with(it) {
                // Lower rank comes first, and values whose id has no loaded media are skipped.
                // Example: ranks 1, 2 and 3, rank 2 unknown, count 2, gives the media for ranks 1
                // and 3.
                values.sortedBy { value -> value.rank }.forEach { value ->
                    val maicMedia = maicMediaById[value.value.id.value]
                    if (maicMedia != null) {
                        result.add(maicMedia)
                    }
                    if (result.size >= count) {
                        // Leaves only the with block, which ends the loop; the collected result is
                        // still returned below.
                        return@with
                    }
                }
            }
            return result
        }
        return emptyList()
    }

    override val isScored: Boolean
        get() {
            media.forEach {
                // Media flagged isToSmall count as done even when unscored; an empty media list
                // yields true.
                if (!it.isScored && !it.isToSmall) {
                    return false
                }
            }
            return true
        }

    override val recommendImageCount: Int
        get() {
            return smartSelectionResult?.recommendedCount ?: 0
        }

    override fun setEvaluationResult(result: MaicEvaluatableCollection.EvaluationResult?) {
        smartSelectionResult = result?.result
    }
}
