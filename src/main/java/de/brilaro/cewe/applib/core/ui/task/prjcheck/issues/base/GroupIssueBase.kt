package de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base

import de.brilaro.cewe.wdyppm.v1.Group

/**
 * Stores the group's id at construction.
 */
class GroupIssueBase(override val group: Group) : GroupIssue {
    override val groupId = group.id
}
