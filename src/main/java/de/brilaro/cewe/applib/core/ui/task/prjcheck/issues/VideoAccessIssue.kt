/*
 * A critical issue that VideoChecker.supply adds when the resource behind a video area's URI
 * cannot be read. It keeps the area, its planes, the checked id and the access error.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.issues

import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.AccessIssue
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.AreaIssueBase
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.CriticalIssue
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.Plane

import std.datasource.abstractions.dao.Id

/**
 * accessError holds the exception form of the DSErr that UtilAccess.checkAccess returned.
 */
class VideoAccessIssue(
   area: Area,
   areaPlanes: List<Plane>,
   override val dataSourceId: Id,
   override val accessError: Throwable,
) : AreaIssueBase(area, areaPlanes), AccessIssue, CriticalIssue
