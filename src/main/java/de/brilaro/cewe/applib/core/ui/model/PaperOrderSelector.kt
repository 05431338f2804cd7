/*
 * Ranks a sub-product by the first paper, in the given order, whose name appears in its title.
 */
package de.brilaro.cewe.applib.core.ui.model

import de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct.SubProductInfo
import de.brilaro.cewe.resources.ArticlePaper

internal class PaperOrderSelector(private val paperOrder: Array<ArticlePaper>) : (SubProductInfo) -> Int {
    override fun invoke(subProductInfo: SubProductInfo): Int {
        for ((index, paper) in paperOrder.withIndex()) {
            // Substring match, so if several paper names occur, the earliest listed one wins.
            if (subProductInfo.title.contains(paper.name)) {
                return index
            }
        }
        // No paper name occurs in the title.
        return -1
    }
}
