package de.brilaro.cewe.applib.print.ui.task.prjcheck.issues

import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.AccessIssue
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.CriticalIssue
import de.brilaro.cewe.prints.model.Print
import de.brilaro.cewe.wdyppm.v1.GroupId
import de.brilaro.cewe.wdyppm.v1.Plane
import std.datasource.abstractions.dao.Id

/**
 * Critical issue of a print whose image could not be read; a print lies on no page, so it names no
 * group or plane.
 */
class PrintAccessIssue(
    val print: Print,
    override val accessError: Throwable
) : AccessIssue, CriticalIssue {
    override val dataSourceId: Id = print.resource().get()
    override val groupId: GroupId? = null
    override val planes: List<Plane> = emptyList()
}
