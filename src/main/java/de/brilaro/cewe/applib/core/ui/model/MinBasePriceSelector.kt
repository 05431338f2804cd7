/*
 * Picks an article's lowest base price, skipping entries without a value; null when none remain.
 */
package de.brilaro.cewe.applib.core.ui.model

import de.brilaro.cewe.xtci.model.Article

internal object MinBasePriceSelector : (Article) -> Int? {
    override fun invoke(article: Article) = article.basePrices.prices
        .mapNotNull { it.priceNullable } // skip prices without a value
        .minOrNull()
}
