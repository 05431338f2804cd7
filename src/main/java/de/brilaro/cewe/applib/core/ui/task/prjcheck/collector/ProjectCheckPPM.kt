package de.brilaro.cewe.applib.core.ui.task.prjcheck.collector

import de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.internal.GroupCheck
import de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.internal.PageProductionType
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.ProjectEmptyIssue
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.Group
import de.brilaro.cewe.wdyppm.v1.Plane
import de.brilaro.cewe.wdyppm.v1.ProjectDocument
import de.brilaro.core.concurrent.ForkedCollector
import de.brilaro.core.lang.ProgressCallback

import java.util.concurrent.atomic.AtomicBoolean

import std.datasource.DataSourcePool

/**
 * Project checker for projects based on the Page Production Model (PPM).
 *
 * Implementors must / can overwrite all abstract/open functions to override the default behavior.
 */
interface ProjectCheckPPM : ProjectCheck {

    /**
     * Required datasource pool.
     */
    val dataSourcePool: DataSourcePool

    /**
     * The root document of the Page Production Model (PPM).
     */
    val document: ProjectDocument

    /**
     * Returns true iff the corresponding [Group] should be ignored by the [ProjectCheck].
     * By default, all [Group]s are checked by [ProjectCheck].
     */
    fun isGroupIgnored(group: Group): Boolean

    /**
     * Returns true iff the emptiness of areas on the given [Plane] should not be reported as an issue.
     */
    fun isEmptyAreaIssueIgnoredOnPlane(plane: Plane): Boolean

    /**
     * Returns the type of the [PageProductionType].
     */
    fun getPageProductionType(plane: Plane): PageProductionType


    /**
     * Returns the minimum required DPI for every image.
     */
    fun getMinDpi(area: Area): Double

    /**
     * Simply iterates the document and calls the [GroupCheck]. The results are
     * gathered by collecting all outputs of the [GroupCheck].
     */
    @Throws(InterruptedException::class)
    override fun check(progressCallback: ProgressCallback<Float>): List<Issue> {
        val collector = ForkedCollector<Issue>()
        // Shared flag meaning "project is empty"; it stays true unless a GroupCheck call sets it
        // to false.
        val ab = AtomicBoolean(true)
        // Ignored groups never reach GroupCheck, so with no groups or all groups ignored, the flag
        // stays true.
        for (group in document.groups.filter { !isGroupIgnored(it) }) {
            GroupCheck.check(this, collector, group, ab)
        }
        // An empty project is reported as an issue alongside whatever the groups produced.
        if (ab.get()) {
            collector.add(ProjectEmptyIssue())
        }
        // Gathers all issues added to the collector, reporting progress to progressCallback.
        return collector.collect(progressCallback, null)
    }
}
