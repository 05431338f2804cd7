/*
 * Delegates to MoneySelector, so it yields the sub-product's money value, or null without money.
 */
package de.brilaro.cewe.applib.core.ui.model

import de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct.SubProductInfo

internal object MoneyFunction : (SubProductInfo) -> Long? {
    override fun invoke(subProductInfo: SubProductInfo) = MoneySelector(subProductInfo)
}
