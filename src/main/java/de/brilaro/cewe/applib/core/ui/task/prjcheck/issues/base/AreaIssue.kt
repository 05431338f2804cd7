package de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base

import de.brilaro.cewe.wdyppm.v1.Area

/**
 * Issue of a single area.
 */
interface AreaIssue : Issue {
    val area: Area
    val areaId: String
}
