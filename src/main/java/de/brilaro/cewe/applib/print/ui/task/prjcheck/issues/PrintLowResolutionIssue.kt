package de.brilaro.cewe.applib.print.ui.task.prjcheck.issues

import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue
import de.brilaro.cewe.prints.model.Print
import de.brilaro.cewe.wdyppm.v1.GroupId
import de.brilaro.cewe.wdyppm.v1.Plane

/**
 * Warning of a print whose image has too few pixels for the print's format.
 */
class PrintLowResolutionIssue(val print: Print) : Issue {
    override val groupId: GroupId? = null
    override val planes: List<Plane> = emptyList()
}
