package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.RefinementSnapper

import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.ProjectDocument

/**
 * Use factory method to get a snapper suited for the given document.
 */
abstract class RefinementSnapper {

    /**
     * Fits the area into its allowed region and returns true when the area was modified.
     */
    abstract fun constrainArea(area: Area): Boolean

    companion object {
        /**
         * Lets Java callers invoke this as a static method on RefinementSnapper.
         */
        @JvmStatic
        fun createForDocument(doc: ProjectDocument): RefinementSnapper {
            return createRefinementSnapperForDocument(doc)
        }
    }
}
