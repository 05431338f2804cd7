package de.brilaro.cewe.applib.core.ui.task.prjcheck.issues

import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.AreaIssueBase
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.Plane

/**
 * Warning for an image whose effective resolution is below the minimum dpi.
 */
class ImageLowResolutionIssue(
    area: Area,
    areaPlanes: List<Plane>
) : AreaIssueBase(area, areaPlanes)
