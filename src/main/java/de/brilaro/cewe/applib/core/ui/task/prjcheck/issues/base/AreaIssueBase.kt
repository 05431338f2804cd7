/*
 * Holds an area and its planes as an area issue, caching the area's id and its parent group's id
 * when constructed.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base

import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.Plane

open class AreaIssueBase(
    final override val area: Area,
    final override val planes: List<Plane>
) : AreaIssue {
    override val areaId = area.id
    override val groupId = area.parentGroup.id
}
