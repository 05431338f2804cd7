/*
 * Gives the PPM project check its baseline answers: no group is ignored, empty-area issues are
 * reported on every plane, and every plane uses the empty-page warning. The pool and document are
 * read from the project at construction, while the minimum DPI is looked up once on the first
 * getMinDpi call and then shared by all areas.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.collector

import de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.internal.PageProductionType
import de.brilaro.cewe.project.CWProjectPPM
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.Group
import de.brilaro.cewe.wdyppm.v1.Plane
import de.brilaro.cewe.wdyppm.v1.ProjectDocument

import com.brilaro.wdg.Scalar

import std.datasource.DataSourcePool

/**
 * Default implementation. Useful as super class.
 */
open class ProjectCheckPPMDefault(project: CWProjectPPM<*>) : ProjectCheckPPM {

    override val dataSourcePool: DataSourcePool = project.dsPool
    override val document: ProjectDocument = project.model.get()

    override fun isGroupIgnored(group: Group): Boolean {
        return false
    }

    override fun isEmptyAreaIssueIgnoredOnPlane(plane: Plane): Boolean {
        return false
    }

    override fun getPageProductionType(plane: Plane): PageProductionType {
        return PageProductionType.PageIsEmptyWarning
    }

    /**
     * Only the first article id is used, and first() throws if the project has no article ids.
     */
    private val defaultMinDpi: Double by lazy {
        val yellowDensity = project.cwResources.constructionManualsProvider.getYellowDensity(
            project
                .articleIds.first()
        )
        // The density is converted to dots per inch before its value is read.
        yellowDensity.getAs(Scalar.UnitDensity.DotsPerInch).value
    }

    override fun getMinDpi(area: Area): Double {
        return defaultMinDpi
    }
}
