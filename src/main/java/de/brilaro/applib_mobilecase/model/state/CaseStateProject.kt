/*
 * Abstract parcelable case state: subclasses supply the article id, device marketing name, variant
 * type, image ids and project creation, and the shared methods derive the article category, its
 * CaseData category, the price and display strings from them. The strings build on each other,
 * since category title plus variant title form the combined title, and the description appends the
 * device subtitle to that. Each derived method calls the abstract getters again on every call.
 */
package de.brilaro.applib_mobilecase.model.state

import android.content.Context
import android.os.Parcelable

import de.brilaro.applib_mobilecase.R
import de.brilaro.applib_mobilecase.model.CaseData
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo
import de.brilaro.cewe.resources.ArticleCategory
import de.brilaro.cewe.xtci.EntityNotFoundException

import java.io.IOException

import std.datasource.abstractions.dao.Id

abstract class CaseStateProject : CaseState, Parcelable {
    abstract fun getVariantType(context: Context): CaseData.VariantType
    abstract fun getDeviceMarketingName(context: Context): String
    abstract fun getArticleId(context: Context): Int

    @Throws(IOException::class)
    abstract fun setImages(context: Context, ids: List<Id>)
    abstract fun getImages(context: Context): List<Id>

    @Throws(InterruptedException::class)
    abstract fun getOrCreateProject(context: Context): CaseStateProjectExisting

    // the category that shares the MobileCase id group (upper 16 bits) but is not MobileCase itself
    @Throws(InterruptedException::class)
    fun getArticleCategory(context: Context): ArticleCategory {
        val resources = AbsApplicationCewe.getCeweResources(context)
        val articleProvider = resources.articleProvider
        try {
            val articleCategories = articleProvider.getArticleCategories(getArticleId(context))
            // Picks the first category whose id shifted right by 16 equals MobileCase's shifted
            // id. For example, with MobileCase at 0x00050001, a category 0x00050003 matches and
            // 0x00060003 does not. If nothing matches, first throws NoSuchElementException.
            return articleCategories.first { it != ArticleCategory.MobileCase && it.id shr 16 == ArticleCategory.MobileCase.id shr 16 }
        } catch (e: EntityNotFoundException) {
            // A missing article entity is rethrown unchecked, so only InterruptedException appears
            // in the declared signature.
            throw RuntimeException(e)
        }
    }

    @Throws(InterruptedException::class)
    fun getCaseDataCategory(context: Context): CaseData.Category {
        val articleCategory = getArticleCategory(context)
        // Maps the article category to the first CaseData category holding it, and throws
        // NoSuchElementException when none does.
        return CaseData.categories.first { it.articleCategory == articleCategory }
    }

    @Throws(InterruptedException::class)
    fun getPrice(context: Context): String {
        val resources = AbsApplicationCewe.getCeweResources(context)
        val articleProvider = resources.articleProvider
        return UtilProductInfo.getPrice(
            getArticleId(context),
            false,
            context,
            articleProvider,
            false
        )
    }

    fun getForDeviceSubtitle(context: Context): String =
        context.getString(R.string.mc_case_for, getDeviceMarketingName(context))

    @Throws(InterruptedException::class)
    private fun getCategoryTitle(context: Context): String = context.getString(getCaseDataCategory(context).title)
    @Throws(InterruptedException::class)
    private fun getVariantTitle(context: Context): String =
        context.getString(getVariantType(context).titlePart)

    @Throws(InterruptedException::class)
    fun getCombinedCategoryVariantTitle(context: Context) =
        getCategoryTitle(context) + " " + getVariantTitle(context)

    /**
     * The result is the category title, the variant title and the device subtitle, separated by
     * single spaces.
     */
    @Throws(InterruptedException::class)
    fun getDescription(context: Context) =
        getCombinedCategoryVariantTitle(context) + " " + getForDeviceSubtitle(context)
}
