/*
 * Ranks a sub-product by where its paper-and-print category sits in the given category array.
 */
package de.brilaro.cewe.applib.core.ui.model

import de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct.SubProductInfo
import de.brilaro.cewe.resources.ArticleCategory

internal class PaperAndPrintOrderSelector(private val paperAndPrintOrder: Array<ArticleCategory>) : (SubProductInfo) -> Int {
    override fun invoke(subProductInfo: SubProductInfo): Int {
        // indexOf takes the first match; an unlisted category gives -1, below every listed
        // position.
        return paperAndPrintOrder.indexOf(subProductInfo.paperAndPrintCategory)
    }
}
