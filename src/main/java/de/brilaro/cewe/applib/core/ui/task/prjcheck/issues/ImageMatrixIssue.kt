package de.brilaro.cewe.applib.core.ui.task.prjcheck.issues

import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.AreaIssueBase
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.Plane

/**
 * Warning for an image that does not cover its whole area.
 */
class ImageMatrixIssue(
    area: Area,
    areaPlanes: List<Plane>
) : AreaIssueBase(area, areaPlanes)
