package de.brilaro.cewe.applib.print.ui.task.prjcheck.collector

import de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.ProjectCheckPPMDefault
import de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.internal.PageProductionType
import de.brilaro.cewe.printcreative.CWProjectPrintCreative
import de.brilaro.cewe.wdyppm.v1.Plane

/**
 * The check of creative prints: each page is a print of its own, so an empty page blocks the
 * order.
 */
class ProjectCheckPrintCreative(project: CWProjectPrintCreative) : ProjectCheckPPMDefault(project) {

    override fun getPageProductionType(plane: Plane) = PageProductionType.PageIsAProductCritical
}
