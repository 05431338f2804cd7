package de.brilaro.cewe.applib.core.ui.task.prjcheck.issues

import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.AreaIssueBase
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.CriticalIssue
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.Plane

/**
 * Critical issue for an image too large to be decoded in the memory of this device.
 */
class ImageTooLargeIssue(
    area: Area,
    areaPlanes: List<Plane>
) : AreaIssueBase(area, areaPlanes), CriticalIssue
