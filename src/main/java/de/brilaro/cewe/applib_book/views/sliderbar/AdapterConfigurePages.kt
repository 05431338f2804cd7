/*
 * Builds the list of selectable page counts for the article chosen by the category, cover and
 * paper settings. Each count is paired with price details computed once in the constructor.
 * Positions index this list in ascending page order.
 */
package de.brilaro.cewe.applib_book.views.sliderbar

import android.content.Context
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent
import de.brilaro.cewe.applib.core.utils.QuantitativePriceDetails
import de.brilaro.cewe.applib_book.utils.UtilPhotobook
import de.brilaro.cewe.resources.CWResourcesFactory
import de.brilaro.cewe.xtci.model.Article

class AdapterConfigurePages(context: Context, val settings: InfoAssistent) {
    private val mModel: MutableList<PhotobookConfiguration>

    init {
        mModel = ArrayList()
        val resources: CWResourcesFactory = AbsApplicationCewe.getCeweResources(context)
        val referenceArticle: Article = resources.articleProvider.getArticle(settings.category, settings.cover, settings.paper)
        val minPages = referenceArticle.minPages
        val maxPages = referenceArticle.maxPages
        val pageStep = referenceArticle.pageStep
        // one configuration per selectable page count of the article
        for (i in minPages..maxPages step pageStep) {
            // With minPages 24, maxPages 30 and pageStep 2, counts 24, 26, 28 and 30 are priced.
            // If minPages exceeds maxPages the list stays empty, and Kotlin's step throws if
            // pageStep is not positive.
            val pd = UtilPhotobook.getPriceDetails(context, referenceArticle.id, i, settings.refinementId)
            mModel.add(PhotobookConfiguration(i, pd))
        }
    }

    fun getTotalPages(position: Int): Int {
        return mModel[position].totalPages
    }

    val count: Int
        get() = mModel.size

    fun getItem(position: Int): PhotobookConfiguration {
        return mModel[position]
    }

    /**
     * totalPages defaults to 0, but priceDetails must always be given.
     */
    class PhotobookConfiguration(val totalPages: Int = 0, val priceDetails: QuantitativePriceDetails)
}
