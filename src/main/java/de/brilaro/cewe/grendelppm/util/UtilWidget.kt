/*
 * Helpers over the wdyppm document model that pull typed abstractions out of areas, resolve an
 * area's refinement type from document properties, merge a group's plane insets and read an SVG
 * area's inner matrix into an Android Matrix.
 */
package de.brilaro.cewe.grendelppm.util

import android.graphics.Matrix
import android.graphics.RectF
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.AreaBase
import de.brilaro.cewe.wdyppm.v1.AreaRefinement
import de.brilaro.cewe.wdyppm.v1.AreaSVG
import de.brilaro.cewe.wdyppm.v1.Group
import de.brilaro.cewe.wdyppm.v1.PlaneType
import de.brilaro.cewe.wdyppm.v1.PropertiesRefinement
import de.brilaro.cewe.wdyppm.v1.RefinementType

/**
 * Areas that aren't AreaAbstraction, or whose abstraction is null or not a T, are skipped; input
 * order is kept.
 */
inline fun <reified T> Iterable<Area>.abstractionsOf(): List<T> {
    val result = mutableListOf<T>()
    for (srcEntry in this) {
        (srcEntry as? AreaAbstraction<*>)
            ?.abstraction
            .let { it as? T }
            ?.also { result.add(it) }
    }
    return result
}

inline fun <reified T> Area.getAbstractionOrNull(): T? {
    return (this as? AreaAbstraction<*>)
        ?.abstraction as? T
}

/**
 * Unlike getAbstractionOrNull, this uses a plain cast, so an abstraction of another type throws
 * instead of giving null.
 */
inline fun <reified T, R> Area.mapAbstraction(block: (T) -> R): R? {
    return (this as? AreaAbstraction<*>)
        ?.abstraction
        ?.let { it as T }
        ?.let(block)
}

/**
 * Gives NONE when the area won't be refined or the document holds no PropertiesRefinement;
 * otherwise the first such entry decides.
 */
val <T> T.refinementType where T : AreaRefinement, T : AreaBase
        get() = if (!willBeRefined()) {
            RefinementType.NONE
        } else {
            area.parentDocument
                .getProperties(PropertiesRefinement::class.java)
                .firstOrNull()
                ?.refinementType
                ?: RefinementType.NONE
        }

fun Group.getPlaneBounds(vararg planeTypes: PlaneType): RectF {
    // RectF.union ignores empty rects and adopts the first non-empty one, so no planes or only
    // empty insets give an empty result.
    val result = RectF()
    for (planeType in planeTypes) {
        getPlane(planeType).inset
            .run { RectF(left, top, right, bottom) }
            .also { result.union(it) }
    }
    return result
}

val AreaSVG.innerAndroidMatrix: Matrix
    get() {
        // getInnerMatrix fills the nine values, which are copied into a new Matrix on every
        // access.
        return FloatArray(9)
            .also { getInnerMatrix(it) }
            .let { values -> Matrix().also { it.setValues(values) } }
    }
