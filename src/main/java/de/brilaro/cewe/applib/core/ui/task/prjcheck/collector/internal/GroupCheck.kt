/*
 * Checks the user areas of one group and reports empty areas and empty pages. The planes to test
 * come from getCheckPlanes. Each visible, non-SVG user area is matched to the planes it collides
 * with, and filled areas are passed on to AreaCheck. Two plane sets, one of planes without any
 * filled area and one of planes with a reported empty area, combine with each plane's production
 * type to decide page issues. The shared isProjectEmpty flag is only cleared here, never set to
 * true.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.internal

import com.brilaro.wdg.RectF
import de.brilaro.cewe.UtilArea
import de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.ProjectCheckPPM
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.AreaEmptyIssue
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.PageAsProductEmptyIssue
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.PageEmptyIssue
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.AreaBorder
import de.brilaro.cewe.wdyppm.v1.AreaType
import de.brilaro.cewe.wdyppm.v1.Group
import de.brilaro.cewe.wdyppm.v1.GroupId
import de.brilaro.cewe.wdyppm.v1.Markers
import de.brilaro.cewe.wdyppm.v1.Plane
import de.brilaro.cewe.wdyppm.v1.PlaneType
import de.brilaro.cewe.wdyppm.v1.SubGroupId
import de.brilaro.cewe.wdyppm.v1.border.BorderColorStroke
import de.brilaro.core.concurrent.ForkedCollector
import java.util.concurrent.atomic.AtomicBoolean

object GroupCheck {

    /**
     * Only areas in the user or user-foreground subgroup are checked.
     */
    private fun isUserArea(area: Area): Boolean {
        return arrayOf(
            SubGroupId.USER(),
            SubGroupId.USER_FOREGROUND()
        ).contains(area.parentSubGroup.id)
    }

    private fun isCheckArea(area: Area): Boolean {

        if (!isUserArea(area)) {
            return false
        }

        if (area.visibility !== Area.Visibility.VISIBLE) {
            return false
        }

        val alternativeContent =
            area.markers.get(Markers.Namespace.AREA_ALTERNATIVE_PRODUCTION_CONTENT)
        if (alternativeContent.size != 0) {
            return false
        }

        if (area.type === AreaType.SVG) {
            return false
        }

        return true
    }

    /**
     * Only a colour-stroke border with width above zero counts as visible; no border or any other
     * border kind gives false.
     */
    private fun hasVisibleBorder(area: Area): Boolean {
        val areaBorder = area.getAbstractionOrNull(AreaBorder::class.java) ?: return false
        val settings = areaBorder.borderSettings
        if (settings is BorderColorStroke.BorderSettingsColorStroke) {
            return settings.width().get() > 0
        }
        return false
    }

    /**
     * The cover yields only its single page plane. Other groups take their left and right page
     * planes, keep those intersecting a spawn plane if one exists, and fall back to the single
     * page plane when none remain.
     */
    private fun getCheckPlanes(group: Group): List<Plane> {

        if (group.id === GroupId.Cover) {
            return listOf(group.getPlane(PlaneType.SinglePageCut))
        }

        val planes = ArrayList<Plane>()
        arrayOf(
            PlaneType.LeftPageCut,
            PlaneType.RightPageCut
        ).forEach {
            if (group.hasPlane(it)) {
                planes.add(group.getPlane(it))
            }
        }

        if (group.hasPlane(PlaneType.Spawn)) {
            val spawnPlane = group.getPlane(PlaneType.Spawn)
            val spawnInset = spawnPlane.inset.asRectF()
            // keep only the page planes that lie within the spawn plane
            planes.retainAll { plane -> RectF.intersects(spawnInset, plane.inset.asRectF()) }
        }

        if (planes.isEmpty()) {
            planes.add(group.getPlane(PlaneType.SinglePageCut))
        }

        return planes
    }

    /**
     * Returns the colliding planes in the order of groupPlanes, or an empty list if the area
     * touches none.
     */
    private fun getAreaPlanes(area: Area, groupPlanes: List<Plane>): List<Plane> {
        val collisionPlanes = ArrayList<Plane>()
        groupPlanes.forEach {
            if (UtilArea.areaCollidesWithPlane(area, it)) {
                collisionPlanes.add(it)
            }
        }
        return collisionPlanes
    }

    @JvmStatic
    fun getAreaPlanes(area: Area): List<Plane> {
        val group = area.parentGroup
        return getAreaPlanes(area, getCheckPlanes(group))
    }

    fun check(
        projectCheck: ProjectCheckPPM,
        collector: ForkedCollector<Issue>,
        group: Group,
        isProjectEmpty: AtomicBoolean
    ) {
        val checkPlanes = getCheckPlanes(group)

        // A plane leaves this set once any filled checked area collides with it.
        val emptyPlanes = checkPlanes.toMutableSet()
        val designedPlanes = mutableSetOf<Plane>()
        val checkAreas = group.sortedAreas.filter { isCheckArea(it) }
        checkAreas.forEach { area ->
            val areaPlanes = getAreaPlanes(area, checkPlanes)
            if (UtilArea.isEmptyIncludingEntangledAreas(area)) {

                // If any of the area's planes ignores empty-area issues, no issue is raised and
                // those planes are not recorded in designedPlanes.
                if (areaPlanes.none { projectCheck.isEmptyAreaIssueIgnoredOnPlane(it) }) {
                    designedPlanes.addAll(areaPlanes)
                    collector.add(
                        AreaEmptyIssue(
                            area,
                            areaPlanes,
                            hasVisibleBorder(area)
                        )
                    )
                }
            } else {
                // Example: a filled area spanning the left and right pages removes both, so
                // neither page can get an empty-page issue.
                emptyPlanes.removeAll(areaPlanes)
                if (area.type === AreaType.Image)
                    isProjectEmpty.set(false)
                AreaCheck.check(projectCheck, collector, areaPlanes, area)
            }
        }

        // A custom-design page is reported only if it has no filled area and at least one reported
        // empty area; such a page also counts as content for the project, whether it is empty or
        // not.
        checkPlanes.forEach { plane ->
            when (projectCheck.getPageProductionType(plane)) {
                PageProductionType.PageContainsCustomDesign -> {
                    if (emptyPlanes.contains(plane) && designedPlanes.contains(plane)) {
                        collector.add(PageEmptyIssue(group, plane))
                    }
                    isProjectEmpty.set(false)
                }
                PageProductionType.PageIsAProductCritical -> {
                    if (emptyPlanes.contains(plane)) {
                        collector.add(PageAsProductEmptyIssue(group, plane))
                    }
                }
                PageProductionType.PageIsEmptyWarning -> {
                    if (emptyPlanes.contains(plane)) {
                        collector.add(PageEmptyIssue(group, plane))
                    }
                }
                else -> {
                    //ignore
                }
            }
        }
    }

}
