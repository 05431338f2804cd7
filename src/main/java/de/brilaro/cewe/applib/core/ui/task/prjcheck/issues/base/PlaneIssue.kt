package de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base

import de.brilaro.cewe.wdyppm.v1.Plane

/**
 * Issue of one plane (page cut) of a group.
 */
interface PlaneIssue : Issue {
    val plane: Plane

    override val planes: List<Plane>
        get() = listOf(plane)
}
