/*
 * Base for one area's check, run as an Interrupt.Supplier. It holds the owning ProjectCheckPPM,
 * the area and the planes the area lies on. Subclasses put their logic in supply, and get forwards
 * to it.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.internal

import de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.ProjectCheckPPM
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.Plane
import de.brilaro.core.concurrent.Interrupt

/**
 * Supplies the issues of one area to the check's collector (run forked).
 */
abstract class AreaCheckerBase(
    val projectCheck: ProjectCheckPPM,
    val areaPlanes: List<Plane>,
    val area: Area
) : Interrupt.Supplier<Collection<Issue>> {

    /**
     * Subclasses return this area's issues here. An empty list means nothing was found.
     */
    @Throws(InterruptedException::class)
    abstract fun supply(): List<Issue>

    /**
     * Lets subclasses return a List while the supplier contract asks for a Collection.
     * InterruptedException passes through.
     */
    @Throws(InterruptedException::class)
    override fun get(): Collection<Issue> = supply()
}
