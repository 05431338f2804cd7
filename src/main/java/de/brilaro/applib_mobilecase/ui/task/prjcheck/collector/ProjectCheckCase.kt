package de.brilaro.applib_mobilecase.ui.task.prjcheck.collector

import android.content.Context
import de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.ProjectCheckPPMDefault
import de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.internal.PageProductionType
import de.brilaro.cewe.cases.CWProjectCase
import de.brilaro.cewe.wdyppm.v1.Plane

/**
 * The check of a phone case: its one page is the product, so an empty page blocks the order.
 */
class ProjectCheckCase(val context: Context, project: CWProjectCase) : ProjectCheckPPMDefault(project) {

    override fun getPageProductionType(plane: Plane) = PageProductionType.PageIsAProductCritical
}
