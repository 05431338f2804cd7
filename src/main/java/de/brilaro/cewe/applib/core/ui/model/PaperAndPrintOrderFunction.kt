/*
 * Wraps an injected PaperAndPrintOrderSelector as a function, returning its index for a
 * sub-product's category, or -1 if unlisted.
 */
package de.brilaro.cewe.applib.core.ui.model

import de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct.SubProductInfo

internal class PaperAndPrintOrderFunction(private val paperAndPrintOrderSelector: PaperAndPrintOrderSelector) : (SubProductInfo) -> Int {
    override fun invoke(subProductInfo: SubProductInfo) = paperAndPrintOrderSelector(subProductInfo)
}
