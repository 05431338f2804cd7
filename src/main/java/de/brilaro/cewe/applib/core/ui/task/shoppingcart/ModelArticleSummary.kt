package de.brilaro.cewe.applib.core.ui.task.shoppingcart

import de.brilaro.cewe.resources.internal.ImplArticleProvider

/**
 * How many pieces of one article a cart (or project) holds and what they cost, one price per
 * quantity step.
 */
class ModelArticleSummary(
    val articleId: Int,
    articleQuantity: Int,
    pricesWithQuantity: List<ImplArticleProvider.PriceWithQuantity>
) {
    val quantity: Int = articleQuantity
    val priceWithQuantities: List<ImplArticleProvider.PriceWithQuantity> = pricesWithQuantity
}
