/*
 * Exposes an injected PaperOrderSelector as a function, giving a sub-product's paper index, or -1
 * when no paper matches.
 */
package de.brilaro.cewe.applib.core.ui.model

import de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct.SubProductInfo

internal class PaperOrderFunction(private val paperOrderSelector: PaperOrderSelector) : (SubProductInfo) -> Int {
    override fun invoke(subProductInfo: SubProductInfo) = paperOrderSelector(subProductInfo)
}
