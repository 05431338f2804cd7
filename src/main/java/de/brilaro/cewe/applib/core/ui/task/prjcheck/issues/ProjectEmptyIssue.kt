package de.brilaro.cewe.applib.core.ui.task.prjcheck.issues

import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.CriticalIssue
import de.brilaro.cewe.wdyppm.v1.GroupId
import de.brilaro.cewe.wdyppm.v1.Plane

/**
 * Critical issue of a project without any content; it lies on no group and no plane.
 */
class ProjectEmptyIssue : CriticalIssue {
    override val groupId: GroupId? = null
    override val planes: List<Plane> = emptyList()
}
