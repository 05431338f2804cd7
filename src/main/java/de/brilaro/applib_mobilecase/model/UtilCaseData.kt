/*
 * Extension helpers that map product variants and article ids onto the CaseData catalogue, using
 * each Category's isSupported flag and the article categories reported by UtilArticles.
 */
package de.brilaro.applib_mobilecase.model

import android.content.Context
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.modules.CWMConfiguration
import de.brilaro.cewe.applib.core.utils.UtilArticles
import de.brilaro.cewe.resources.ArticleCategory
import de.brilaro.cewe.wci.Product

fun Product.Variant.getVariantType(): CaseData.VariantType? =
    kotlin.runCatching { CaseData.VariantType.valueOf(this.variant) }.getOrNull()

fun CaseData.Category.getVariant(variantTypeName: String): CaseData.Variant? =
    this.variants.find { it.type.name == variantTypeName }


private fun getSupportedArticleCategories(data: CaseData) =
    data.categories.filter { it.isSupported }.map { it.articleCategory }

fun CaseData.getSupportedCategory(context: Context, articleId: Int): CaseData.Category? {
    val supportedArticleCategories = getSupportedArticleCategories(this)
    // intersect keeps the order of the article's own categories, so the first supported one among
    // them selects the Category. The result is null when none of them is supported.
    return UtilArticles.getArticleCategories(context, articleId).intersect(supportedArticleCategories)
        .firstOrNull()?.let { articleCategory ->
            this.categories.firstOrNull { it.articleCategory == articleCategory }
        }
}

fun CaseData.getSupportedArticles(context: Context): List<Int> {
    // When the configuration has mobile cases switched off, no article is offered at all.
    if (!AbsApplicationCewe.getInstance(context)
            .getCEWEModuleManager()
            .getModule(CWMConfiguration::class.java)
            .photoworldConfiguration.isMobileCasesEnabled
    ) return emptyList()

    val supportedArticleCategories = getSupportedArticleCategories(this)
    return UtilArticles.getArticles(context, ArticleCategory.MobileCase).filter { articleId ->
        UtilArticles.getArticleCategories(context, articleId).intersect(supportedArticleCategories)
            .isNotEmpty()
    }
}
