/*
 * Opens the photobook price list for the first article category that counts as a photobook size,
 * scanning the categories from the app's resources.
 */
package de.brilaro.cewe.applib_book.utils

import android.view.View
import de.brilaro.android.core.concurrent.main
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PricelistActivity
import de.brilaro.cewe.resources.ArticleCategory

internal class UtilPhotobookPricelistRunnable(val view: View) : Runnable {
    override fun run() {
        val ceweResources = AbsApplicationCewe.getInstance(view.context).ceweResources
        for (c in ceweResources.articleProvider.articleCategories) {
            if (ArticleCategory.isPhotobookSizeCategory(c)) {
                // The launch is posted through main.runLater, and returning right after means only
                // the first match is opened; with no match nothing opens.
                main.runLater { PricelistActivity.launch(view.context, PriceListCategories.PHOTOBOOK.asList(), c) }
                return
            }
        }
    }
}
