package de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base

import de.brilaro.cewe.wdyppm.v1.GroupId
import de.brilaro.cewe.wdyppm.v1.Plane

/**
 * One finding of a project check; it names the group and the planes it lies on (none for
 * project-wide issues).
 */
interface Issue {
    val groupId: GroupId?
    val planes: List<Plane>
}
