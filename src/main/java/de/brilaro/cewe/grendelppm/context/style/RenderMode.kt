/*
 * Describes how areas are rendered: a selection rule deciding which areas count as selected, plus
 * a list of attribute resources naming the active modes. The companion holds predefined mode lists
 * and two preview configurations. Selection subclasses override isSelected, whose default answers
 * false.
 */
package de.brilaro.cewe.grendelppm.context.style

import de.brilaro.cewe.grendelppm.R
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.AreaImage
import de.brilaro.cewe.wdyppm.v1.Markers

data class RenderMode(val selection: Selection = Selection.AreaWithEditableInnerMatrix, val modes: List<Int> = modesPreview) {
    companion object {
        @JvmStatic
        val modesPreview = listOf(R.attr.modePreview)
        @JvmStatic
        val modesOverlay = listOf(R.attr.modeOverlayVisible)
        @JvmStatic
        val modesEditor = listOf(R.attr.modeEditor)
        @JvmStatic
        val modesEditRotate = listOf(R.attr.modeEditSelection, R.attr.modeGridRotate)
        @JvmStatic
        val modesEditMove = listOf(R.attr.modeEditSelection, R.attr.modeGridMove)

        @JvmStatic
        val preview = RenderMode(selection = Selection.None, modes = modesPreview)
        /**
         * Concatenates the lists, giving the preview attribute followed by the overlay-visible
         * attribute.
         */
        @JvmStatic
        val previewWithOverlay = RenderMode(selection = Selection.None, modes = modesPreview + modesOverlay)
    }

    sealed class Selection {
        /**
         * never any item selected
         */
        object None : Selection()

        /**
         * exactly one area is selected
         */
        data class AreaWithId(val areaId: String) : Selection() {
            /**
             * Matches by exact id equality, so at most the area bearing that id is selected.
             */
            override fun isSelected(area: Area): Boolean = areaId == area.id
        }

        /**
         * all areas are selected which contain an image and whose inner matrix is not fixed
         */
        object AreaWithEditableInnerMatrix : Selection() {
            override fun isSelected(area: Area): Boolean {
                // Only areas with an image abstraction qualify; all others fall through to false.
                if (area.hasAbstraction(AreaImage::class.java)) {
                    // A fixed inner matrix restriction excludes the area even when it holds an
                    // image.
                    if (!area.markerHelper.restrictions.has(Markers.AreaRestrictionFlag.FIXED_INNER_MATRIX)) {
                        return true
                    }
                }
                return false
            }
        }

        /**
         * None inherits this default, so it never selects.
         */
        open fun isSelected(area: Area): Boolean = false
    }
}
