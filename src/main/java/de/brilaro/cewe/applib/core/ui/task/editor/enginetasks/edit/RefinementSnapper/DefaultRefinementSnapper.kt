/*
 * Keeps an area that is marked for refinement inside a target rectangle built from its group's
 * bleed and safe planes. getRefinementRect builds that rectangle, with an extra margin on covers.
 * constrainArea first shrinks the area until its bounding box fits the rectangle, spreading the
 * cut between width and height according to the area's rotation. It then shifts the area back
 * inside the rectangle. It returns whether width, height, left or top was changed.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.RefinementSnapper

import com.brilaro.wdg.RectF

import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.AreaRefinement
import de.brilaro.cewe.wdyppm.v1.GroupId
import de.brilaro.cewe.wdyppm.v1.PlaneType
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM

internal class DefaultRefinementSnapper : RefinementSnapper() {
    /**
     * Smallest width or height the shrink step may leave; sizeLimit is the current size minus this
     * value.
     */
    val areaMinSize = 100f

    protected fun getRefinementRect(area: Area): RectF {
        val planeBleed = area.parentGroup.getPlane(AreaHelper.getAreaBleedPlane(area)).inset
        val planeSafe = area.parentGroup.getPlane(AreaHelper.getAreaSafePlane(area)).inset
        // The bleed-to-safe distance is applied a second time inward from the safe inset, e.g.
        // bleed left 10 and safe left 20 give a left edge of 30.
        val refinementRect = RectF(planeSafe.left + (planeSafe.left - planeBleed.left), planeSafe.top + (planeSafe.top - planeBleed.top), planeSafe.right - (planeBleed.right - planeSafe.right), planeSafe.bottom - (planeBleed.bottom - planeSafe.bottom))
        if (area.parentGroup.id == GroupId.Cover) {
            // keep a margin on the side facing the spine
            val inset = area.parentGroup.getPlane(PlaneType.CoverSpineBleed).inset
            // The side whose bleed edge lies nearer the spine bleed loses a further 254 units: the
            // right edge if the bleed right edge is smaller, otherwise the left edge.
            if (planeBleed.right < inset.right) {
                refinementRect.right -= 127f * 2
            } else {
                refinementRect.left += 127f * 2
            }
        }
        return refinementRect
    }

    override fun constrainArea(area: Area): Boolean {
        // Areas without an AreaRefinement that will be refined are returned unchanged with false.
        if (!area.hasAbstraction(AreaRefinement::class.java)) {
            return false
        }
        if (!area.getAbstraction(AreaRefinement::class.java).willBeRefined()) {
            return false
        }
        var changed = false
        val refinementRect = getRefinementRect(area)
        //limit area size
        var boundingBox = computeBoundingBox(area)
        if (boundingBox.width() > refinementRect.width() || boundingBox.height() > refinementRect.height()) {
            val inverseScaleForce = floatArrayOf(1f, 0f, 0f, 1f)
            // The mapped unit axes say how much area width (indices 0 and 1) and area height
            // (indices 2 and 3) add to each page axis; force[j] below is that weight for page axis
            // i.
            AreaHelper.getOuterMatrix(area).mapVectors(inverseScaleForce)
            for (i in 0..1) {
                // This is recomputed on each pass because the box is rebuilt after the first axis
                // is shrunk.
                val diff = floatArrayOf(boundingBox.width() - refinementRect.width(), boundingBox.height() - refinementRect.height())
                if (diff[i] <= 0) {
                    continue
                }
                val force = floatArrayOf(Math.abs(inverseScaleForce[i]), Math.abs(inverseScaleForce[i + 2]))
                val distribution = FloatArray(2) { index -> force[index] * force[index] }
                val areaDiagonale = Math.sqrt((area.width * area.width + area.height * area.height).toDouble()).toFloat()
                val projectedSizeOfArea = floatArrayOf(distribution[0] * (area.width / areaDiagonale), distribution[1] * (area.height / areaDiagonale))
                val projectedLengthOfArea = projectedSizeOfArea.reduce { acc, value -> acc + value }
                // The squared weights are scaled by the side-to-diagonal ratios and normalized to
                // sum 1. With no rotation and i = 0, force is (1, 0), so the share is (1, 0) and
                // all the overflow is taken from width.
                distribution.indices.forEach { projectedSizeOfArea[it] /= projectedLengthOfArea }
                for (j in 0..1) {
                    projectedSizeOfArea[j] *= diff[i]
                }
                val sizeLimit = floatArrayOf(area.width - areaMinSize, area.height - areaMinSize)
                for (j in 0..1) {
                    if (projectedSizeOfArea[j] == 0f) {
                        continue
                    }
                    // The share is turned back into area units by dividing by the weight.
                    val inverseProjectionToStandardPlane = projectedSizeOfArea[j] / force[j]
                    if (inverseProjectionToStandardPlane > sizeLimit[j]) {
                        // A cut that would drop below areaMinSize is capped, and the remainder, in
                        // page units, moves to the other dimension.
                        val inverseOverflowProjectionToStandardPlane = (inverseProjectionToStandardPlane - sizeLimit[j]) * force[j]
                        projectedSizeOfArea[j] = sizeLimit[j] * force[j]
                        projectedSizeOfArea[1 - j] = projectedSizeOfArea[1 - j] + inverseOverflowProjectionToStandardPlane
                    }
                }
                for (j in 0..1) {
                    // A zero weight leaves the share as is; such shares were already skipped as 0
                    // above.
                    if (force[j] != 0f) {
                        projectedSizeOfArea[j] /= force[j]
                    }
                }
                area.width -= projectedSizeOfArea[0]
                area.height -= projectedSizeOfArea[1]
                changed = true
                // Refreshed so the next axis and the position step see the new size.
                boundingBox = computeBoundingBox(area)
            }
        }
        //limit pos
        if (refinementRect.left > boundingBox.left) {
            area.left = area.left + (refinementRect.left - boundingBox.left)
            changed = true
        }
        if (refinementRect.top > boundingBox.top) {
            area.top = area.top + (refinementRect.top - boundingBox.top)
            changed = true
        }
        if (boundingBox.right > refinementRect.right) {
            area.left = area.left - (boundingBox.right - refinementRect.right)
            changed = true
        }
        if (boundingBox.bottom > refinementRect.bottom) {
            area.top = area.top - (boundingBox.bottom - refinementRect.bottom)
            changed = true
        }
        return changed
    }

    protected fun computeBoundingBox(area: Area): RectF {
        val boundingBox = RectF()
        // Each call returns a new rectangle filled by UtilWDYPPM.
        UtilWDYPPM.calculateBoundingBox(area, boundingBox)
        return boundingBox
    }
}
