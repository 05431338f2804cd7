/*
 * An issue tied to a group and a plane, with GroupIssue members delegated to a GroupIssueBase of
 * the group. Unlike PageAsProductEmptyIssue, it is not a CriticalIssue.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.issues

import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.GroupIssue
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.GroupIssueBase
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.PlaneIssue
import de.brilaro.cewe.wdyppm.v1.Group
import de.brilaro.cewe.wdyppm.v1.Plane

class PageEmptyIssue(
   group: Group,
   override val plane: Plane
) : GroupIssue by GroupIssueBase(group), PlaneIssue {
}
