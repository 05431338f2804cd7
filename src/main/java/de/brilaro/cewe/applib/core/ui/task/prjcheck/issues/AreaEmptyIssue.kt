package de.brilaro.cewe.applib.core.ui.task.prjcheck.issues

import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.AreaIssueBase
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.Plane

/**
 * Warning for an empty user area; isWithBorder tells whether its visible border would be printed
 * around nothing.
 */
class AreaEmptyIssue(
    area: Area,
    areaPlanes: List<Plane>,
    val isWithBorder: Boolean
) : AreaIssueBase(area, areaPlanes)
