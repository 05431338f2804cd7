package de.brilaro.cewe.applib.core.ui.task.prjcheck.issues

import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.AreaIssueBase
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.CriticalIssue
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.Plane

/**
 * Critical issue for an area whose content is inconsistent (e.g. an image area without image id);
 * cause tells what is broken.
 */
class AreaBrokenIssue(
    area: Area,
    areaPlanes: List<Plane>,
    val cause: Throwable
) : AreaIssueBase(area, areaPlanes), CriticalIssue
