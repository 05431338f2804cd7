/*
 * Maps an article category to its orientation by delegating to
 * OrientationEnum.fromArticleCategory, packaged as a one-argument function object.
 */
package de.brilaro.cewe.applib_book.utils

import de.brilaro.cewe.resources.ArticleCategory
import de.brilaro.cewe.resources.designstyle.V2.model.OrientationEnum

internal object UtilPhotobookOrientationFunction : Function1<ArticleCategory, OrientationEnum> {
    override fun invoke(cat: ArticleCategory): OrientationEnum {
        return OrientationEnum.fromArticleCategory(cat)
    }
}
