package de.brilaro.cewe.applib.card.ui.task.prjcheck.collector

import de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.ProjectCheckPPMDefault
import de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.internal.PageProductionType
import de.brilaro.cewe.card.CWProjectCard
import de.brilaro.cewe.wdyppm.v1.Group
import de.brilaro.cewe.wdyppm.v1.Plane

class ProjectCheckCard(project: CWProjectCard) : ProjectCheckPPMDefault(project) {
    /**
     * This is evaluated once per instance. Later design changes are not seen by this check.
     */
    private val isEmptyCardDesign by lazy {
        checkEmptyCardDesign(project)
    }

    /**
     * Returns `true` if the currently loaded card is a simplex product.
     */
    private val isCardSimplex by lazy {
        // Only the first article id decides this, even when the project has several.
        project.cwResources.constructionManualsProvider
                .getConstructionManualCard(project.articleIds.first())
                .isSimplexType
    }

    override fun isGroupIgnored(group: Group): Boolean {
        // For simplex cards, all pages in the Interior group are ignored.
        return isCardSimplex && group.id.toString().startsWith("Interior")
    }

    /**
     * Every plane gets the same type, based on the whole card design.
     */
    override fun getPageProductionType(plane: Plane) =
        if (isEmptyCardDesign) PageProductionType.PageIsEmptyWarning else PageProductionType.PageContainsCustomDesign


}
