/*
 * Reads the sub-product's money value; a missing money object yields null rather than throwing.
 */
package de.brilaro.cewe.applib.core.ui.model

import de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct.SubProductInfo

internal object MoneySelector : (SubProductInfo) -> Long? {
    override fun invoke(subProductInfo: SubProductInfo) = subProductInfo.money?.value
}
