package de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base

import de.brilaro.cewe.wdyppm.v1.Group
import de.brilaro.cewe.wdyppm.v1.GroupId

/**
 * Issue of a whole group (page).
 */
interface GroupIssue {
    val group: Group
    val groupId: GroupId?
}
