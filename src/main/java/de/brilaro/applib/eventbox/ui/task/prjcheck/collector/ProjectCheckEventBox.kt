package de.brilaro.applib.eventbox.ui.task.prjcheck.collector

import android.content.Context
import de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.ProjectCheckPPMDefault
import de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.internal.PageProductionType
import de.brilaro.cewe.event_box.CWProjectEventBox
import de.brilaro.cewe.wdyppm.v1.GroupId
import de.brilaro.cewe.wdyppm.v1.Plane

/**
 * The check of an event box: the outer cover is what shows, so an empty one blocks the order; an
 * empty inner cover is a warning.
 */
class ProjectCheckEventBox(val context: Context, private val project: CWProjectEventBox) : ProjectCheckPPMDefault(project) {

    override fun getPageProductionType(plane: Plane): PageProductionType {
        val outer = project.model.get().getGroup(GroupId.OuterCover)
        return if (outer != null && outer.filterPlanes { true }.any { it === plane }) PageProductionType.PageIsAProductCritical else PageProductionType.PageIsEmptyWarning
    }
}
