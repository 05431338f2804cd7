/*
 * Builds product-listing data from an ArticleProvider: lowest prices, shipping-time ranges,
 * sub-product tiles, localized paper and cover labels, and refinement options. Most price methods
 * find the minimum integer price across base prices and, optionally, discount prices. They then
 * turn it into Money with the provider's currency and pass it to Formatter, using the
 * formatMoneyOf variant whenever more than one price could apply. Shipping methods read "days"
 * strings such as "3" or "2-5" from article shipping times and merge them through
 * getShortestAndLongestTime or the shortest/longest helpers, which all expect integer day values.
 * Sub-product methods group or iterate articles per paper or category, fill SubProductInfo
 * objects, and can sort them by a fixed paper and category priority and then by price.
 */
package de.brilaro.cewe.applib.core.ui.model

import android.content.Context
import android.view.View

import de.brilaro.android.core.concurrent.main
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.ui.Asterisks
import de.brilaro.cewe.applib.core.ui.Formatter
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics
import de.brilaro.cewe.applib.core.ui.task.assistent.model.RefinementData
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PricelistActivity
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct.SubProductInfo
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar
import de.brilaro.cewe.resources.AddonCategory
import de.brilaro.cewe.resources.ArticleCategory
import de.brilaro.cewe.resources.ArticlePaper
import de.brilaro.cewe.resources.ArticleProvider
import de.brilaro.cewe.wdyppm.v1.RefinementType
import de.brilaro.cewe.xtci.EntityNotFoundException
import de.brilaro.cewe.xtci.enums.DeliveryType
import de.brilaro.cewe.xtci.model.Article
import de.brilaro.core.i18n.Money
import de.brilaro.core.log.Log

import org.slf4j.LoggerFactory

import std.Callable
import std.Err
import std.Result

object UtilProductInfo {


    /**
     * @param articleIds
     * @param includeDiscounts
     * @return the lowest price if any
     */
    @JvmStatic
    @JvmOverloads
    fun getLowestPrice(articleIds: List<Int>, articleProvider: ArticleProvider, context: Context, includeDiscounts: Boolean = true, boldPrice: Boolean = true, allowNonDefaultInputSource: Boolean = false): String {
        // Drops the matched article and keeps only the formatted string, so it returns an empty
        // string in the same cases as the paired method.
        return getLowestPriceWithArticle(articleIds, articleProvider, context, includeDiscounts, boldPrice, allowNonDefaultInputSource).first
    }

    /**
     * Scans every given article's prices and returns the formatted lowest price together with the
     * article that owns it. A price is considered only if its input source matches the provider's
     * input source, unless allowNonDefaultInputSource is set. For ids [1, 2] with base prices 900
     * and 750, the result is the formatMoneyOf text for 750 paired with article 2, because more
     * than one id was given. Any Throwable, or no usable price at all, yields ("", null).
     */
    @JvmStatic
    @JvmOverloads
    fun getLowestPriceWithArticle(articleIds: List<Int>, articleProvider: ArticleProvider, context: Context, includeDiscounts: Boolean = true, boldPrice: Boolean = true, allowNonDefaultInputSource: Boolean = false): kotlin.Pair<String, Article?> {

        //Because the includeDiscounts check only checks if any article in the pricelist could include a discount price
        //we need an additional did_block for every found price
        val warn = LoggerFactory.getLogger(UtilProductInfo::class.java)
        try {
            // Int.MAX_VALUE acts as "nothing found yet"; it is checked again after the loop.
            var minPrice = Int.MAX_VALUE
            // Becomes true as soon as any article has a discount price list and discounts are
            // included, even if no discount price ends up as the minimum.
            var did_block = false //Did Include Discounts Prices
            // Tracks the article that supplied the current minimum; the strict < comparison keeps
            // the earlier article when two prices are equal.
            var articleResult: Article? = null

            for (articleId in articleIds) {
                val article: Article

                // A missing id is logged and skipped, so the remaining ids are still searched.
                try {
                    article = articleProvider.getArticleById(articleId)
                } catch (e: EntityNotFoundException) {
                    warn.error("getLowestPrice: could not find the article id: " + articleId)
                    continue
                }


                val basePrices = article.getBasePrices()
                for (price in basePrices.getPrices()) {
                    // Only prices for the provider's current input source count by default; other
                    // sources are ignored unless the caller opts in.
                    if (allowNonDefaultInputSource || price.getInputSource() == articleProvider.getInputSource().id) {

                        // The getPriceNullable check skips entries without a price before getPrice
                        // is read.
                        if (price.getPriceNullable() != null && price.getPrice() < minPrice) {
                            minPrice = price.getPrice()
                            articleResult = article
                        }
                    }
                }

                // The discount list is scanned with the same filters, so a discount below every
                // base price becomes the result.
                if (includeDiscounts && article.getDiscountPrices() != null) {
                    did_block = true
                    val discountPrices = article.getDiscountPrices()

                    for (price in discountPrices.getPrices()) {
                        if (allowNonDefaultInputSource || price.getInputSource() == articleProvider.getInputSource().id) {

                            if (price.getPriceNullable() != null && price.getPrice() < minPrice) {
                                minPrice = price.getPrice()
                                articleResult = article
                            }
                        }
                    }
                }


            }




            // No article produced a usable price, for example an empty id list or all ids missing.
            if (minPrice == Int.MAX_VALUE) {
                warn.error("getLowestPrice: could not find the lowest price for article ids: $articleIds")
                return kotlin.Pair("", null)
            } else {
                val mCur = articleProvider.getCurrency()


                val minPriceMoney = Money.moneyOf(mCur, minPrice.toLong())

                // With several candidate articles or a discount list present, the price is shown
                // with the formatMoneyOf variant. A single article without discounts uses
                // formatMoney; boldPrice is passed to both.
                return if (articleIds.size > 1 || did_block) {
                    kotlin.Pair(Formatter.formatMoneyOf(context, minPriceMoney, Asterisks.LEVEL_ONE, false, boldPrice), articleResult)

                } else {
                    kotlin.Pair(Formatter.formatMoney(context, minPriceMoney, Asterisks.LEVEL_ONE, false, boldPrice), articleResult)

                }
            }
        } catch (t: Throwable) {
            // Covers any failure in lookup, currency or formatting; control then falls through to
            // the empty result below.
            LoggerFactory.getLogger(UtilProductInfo::class.java).warn("failed to retrieve lowest price for $articleIds", t)

        }

        return kotlin.Pair("", null)
    }

    /**
     * Builds one SubProductInfo per paper-and-print category found among the articles of the given
     * categories. Each tile uses the article with the lowest base minimum price in its group for
     * delivery time and price. Tiles follow the group order produced by
     * getMatchingArticlesWithPaper.
     */
    @JvmStatic
    fun getSubProductInfos(articleProvider: ArticleProvider, context: Context, hasDifferentCovers: Boolean, hasMaxPages: Boolean, hasPrice: Boolean, hasDeliveryTime: Boolean, hasSubtitle: Boolean, vararg category: ArticleCategory): List<SubProductInfo> {
        // Keys are paper-and-print categories; each value lists every matching article that
        // carries that category.
        val matchingArticles = getMatchingArticlesWithPaper(articleProvider, *category)

        return matchingArticles.map { (paperAndPrintCategory, articles) ->
            val subProductInfo = SubProductInfo()

            //Find cheapest article
            val article = findArticleWithMinBasePrice(articles)

            // The delivery text comes from the provider-aware getFromToShippingTime overload,
            // which merges all allowed delivery types of the cheapest article.
            if (hasDeliveryTime && article!!.getShippingTimes() != null) {
                subProductInfo.setDeliveryInDays(getFromToShippingTime(article, articleProvider))
            }

            // Title and subtitle are derived from the category key, not from the article itself.
            subProductInfo.setTitle(getTitleForPaper(paperAndPrintCategory, context))
            subProductInfo.setPaperAndPrintCategory(paperAndPrintCategory)

            if (hasSubtitle) subProductInfo.setSubTitle(getSubtitleForPaperType(paperAndPrintCategory, context))

            // getArticleBasePrice may throw EntityNotFoundException; the tile is then kept without
            // price or money.
            if (hasPrice) {
                try {
                    val price = articleProvider.getArticleBasePrice(article!!.getId())
                    subProductInfo.setPrice(Formatter.formatMoneyOf(context, price, Asterisks.LEVEL_ONE))
                    subProductInfo.setMoney(price)
                } catch (e: EntityNotFoundException) {
                    Log.d(UtilProductInfo::class.java, "Could not get SubProductInfo for article: " + article!!.getId())
                }
            }

            subProductInfo
        }
    }


    /**
     * Returns the provider's display name for one article, or an empty string if the article is
     * unknown.
     */
    @JvmStatic
    fun getReadablePrintSize(articleId: Int, prov: ArticleProvider): String {
        return try {
            prov.getName(articleId);
        } catch (e: EntityNotFoundException) {
            Log.e(UtilProductInfo::class.java, "Article not found : " + articleId);
            ""
        };
    }


    /**
     * Groups articles by their paper-and-print category. Articles of the requested categories that
     * carry no such category are left out. groupBy keeps keys in the order they are first seen and
     * articles in id order.
     */
    @JvmStatic
    fun getMatchingArticlesWithPaper(articleProvider: ArticleProvider, vararg categories: ArticleCategory): Map<ArticleCategory, List<Article>> {
        val matchingArticleIds = articleProvider.getArticlesByCategories(*categories) //Ids holen von Artikeln die Mindestens einem Cat entsprechen
        val paperAndCategoryList = mutableListOf<kotlin.Pair<ArticleCategory, Article>>() //Trick um am Ende enen gruppierten Dictionary zu bekommen

        for (id in matchingArticleIds) {
            // Only the first paper-and-print category of each article is used, so an article
            // carrying two of them appears under the first one only.
            val matchingCategories = articleProvider.getArticleCategories(id.toInt()).find { cat -> ArticleCategory.isPaperAndPrintCategory(cat) } //Papier cat für die jweilige id holen
            val matchingArticle = if (matchingCategories != null)
                matchingCategories to articleProvider.getArticleById(id) else null //Leere Elemente später filtern oder crash

            if (matchingArticle != null) paperAndCategoryList.add(matchingArticle)
        }

        // An EntityNotFoundException from getArticleById above is not caught here and propagates
        // to the caller.
        return paperAndCategoryList.groupBy({ it.first }, { it.second })
    }

    /**
     * Maps a paper type to its localized description. Papers without a dedicated resource fall to
     * the fixed placeholder text.
     */
    @JvmStatic
    fun getSubtitleForPaperType(paper: ArticlePaper, context: Context): String {
        val subtitle: String
        subtitle = when (paper) {
            ArticlePaper.PhotoPaperPremiumMatt -> {
                context.getString(R.string.st_tile_paper_premium_matt_description)
            }

            ArticlePaper.PPremiumGlossy -> {
                context.getString(R.string.st_tile_paper_premium_glossy_description)
            }

            ArticlePaper.PSilkRaster -> {
                context.getString(R.string.st_tile_paper_premium_silk_description)
            }

            ArticlePaper.PFineArtMatt -> {
                context.getString(R.string.st_tile_paper_premium_fine_art_description)
            }

            ArticlePaper.PPremiumPerlmut -> {
                context.getString(R.string.st_tile_paper_premium_pearl_description)
            }

            ArticlePaper.PDigitalMatt -> {
                context.getString(R.string.st_tile_paper_premium_digital_matt_description)
            }

            else -> {
                "TODO Text for Papertype does not exist"
            }
        }
        return subtitle
    }

    /**
     * Maps a paper-and-print category to its localized tile title. Other categories get the same
     * placeholder text as the subtitle methods.
     */
    @JvmStatic
    fun getTitleForPaper(paper: ArticleCategory, context: Context): String {
        return when (paper) {
            ArticleCategory.NormalPrint -> {
                context.getString(R.string.as_paper_print)
            }

            ArticleCategory.GlossyPrint -> {
                context.getString(R.string.as_paper_print_glossy)
            }

            ArticleCategory.FotoPaperPrint -> {
                context.getString(R.string.as_paper_photopaper_glossy)
            }

            ArticleCategory.PremiumPrint -> {
                context.getString(R.string.as_paper_print_premium)
            }

            else -> {
                "TODO Text for Papertype does not exist"
            }

        }

    }

    /**
     * Overload chosen when the argument's static type is ArticleCategory. Note that FotoPaperPrint
     * reuses the premium matt description and MatPrint the silk one.
     */
    @JvmStatic
    fun getSubtitleForPaperType(paper: ArticleCategory, context: Context): String {
        val subtitle: String
        when (paper) {
            ArticleCategory.FotoPaperPrint -> subtitle =
                context.getString(R.string.st_tile_paper_premium_matt_description)
            ArticleCategory.GlossyPrint -> subtitle =
                context.getString(R.string.st_tile_paper_premium_glossy_description)
            ArticleCategory.MatPrint -> subtitle =
                context.getString(R.string.st_tile_paper_premium_silk_description)
            else -> {
                subtitle = "TODO Text for Papertype does not exist"
            }
        }
        return subtitle
    }

    /**
     * Only the first keyword found, checked in the order hard, soft, tacked, is replaced, but
     * every occurrence of it is. For example "hardcover" becomes the localized hard text followed
     * by "cover". The check is case-sensitive, and strings without any keyword are returned
     * unchanged.
     */
    @JvmStatic
    fun replaceStringForCover(cover: String, context: Context): String {
        var str = cover;
        if (str.contains("hard")) {
            var hard = context.getResources().getString(R.string.as_cover_hard);
            str = str.replace("hard", hard);
        } else if (str.contains("soft")) {
            var soft = context.getResources().getString(R.string.as_cover_soft);
            str = str.replace("soft", soft);
        } else if (str.contains("tacked")) {
            var booklet = context.getResources().getString(R.string.as_cover_booklet);
            str = str.replace("tacked", booklet);
        }

        return str;
    }




    /**
     * Replaces the first matching paper name, checked in the fixed branch order, with its
     * localized label, and leaves the rest of the string as is. Because contains is a substring
     * test, if one paper's toString value contains another's, the earlier branch wins.
     */
    @JvmStatic
    fun replaceStringForPaper(paper:String, context: Context):String{
        var paperToSet = paper;
        if(paperToSet.contains(ArticlePaper.BookPrintMatt.toString())){
            paperToSet = paperToSet.replace(ArticlePaper.BookPrintMatt.toString(),context.getString(R.string.as_paper_print));
        }else if(paperToSet.contains(ArticlePaper.BookPrintGlossy.toString())){
            paperToSet = paperToSet.replace(ArticlePaper.BookPrintGlossy.toString(),context.getString(R.string.as_paper_print_glossy));
        }else if(paperToSet.contains(ArticlePaper.BookPhotopaperMatt.toString())){
            paperToSet = paperToSet.replace(ArticlePaper.BookPhotopaperMatt.toString(),context.getString(R.string.as_paper_photopaper));
        }else if(paperToSet.contains(ArticlePaper.BookPhotopaperGlossy.toString()) || paperToSet == ArticlePaper.CalendarPhotopaperGlossy.toString()){  // !!!evtl anderen string?!!!
            // Both replacements run so that whichever of the two names matched is translated; the
            // other replace call finds nothing and changes nothing.
            paperToSet = paperToSet.replace(ArticlePaper.BookPhotopaperGlossy.toString(),context.getString(R.string.as_paper_photopaper_glossy));
            paperToSet = paperToSet.replace(ArticlePaper.CalendarPhotopaperGlossy.toString(),context.getString(R.string.as_paper_photopaper_glossy));
        }else if(paperToSet.contains(ArticlePaper.BookPrintPremiumMatt.toString())){
            paperToSet = paperToSet.replace(ArticlePaper.BookPrintPremiumMatt.toString(),context.getString(R.string.as_paper_print_premium));
        }else if(paperToSet.contains(ArticlePaper.PPremiumMatt.toString())){
            paperToSet = paperToSet.replace(ArticlePaper.PPremiumMatt.toString(),context.getString(R.string.pl_product_premium_poster_matte));
        }else if(paperToSet.contains(ArticlePaper.PPremiumPerlmut.toString())){
            paperToSet = paperToSet.replace(ArticlePaper.PPremiumPerlmut.toString(),context.getString(R.string.pl_product_premium_poster_pearl));
        }else if(paperToSet.contains(ArticlePaper.PPremiumGlossy.toString())){
            paperToSet = paperToSet.replace(ArticlePaper.PPremiumGlossy.toString(),context.getString(R.string.pl_product_premium_poster_glossy));
        }else if(paperToSet.contains(ArticlePaper.PSilkRaster.toString())) {
            paperToSet = paperToSet.replace(ArticlePaper.PSilkRaster.toString(),context.getString(R.string.pl_product_premium_poster_silk));
        }else if(paperToSet.contains(ArticlePaper.PFineArtMatt.toString())){
            paperToSet = paperToSet.replace(ArticlePaper.PFineArtMatt.toString(),context.getString(R.string.pl_product_premium_poster_fine_art));
        }else if(paperToSet.contains(ArticlePaper.PhotoPaperPremiumMatt.toString())){
            paperToSet = paperToSet.replace(ArticlePaper.PhotoPaperPremiumMatt.toString(),context.getString(R.string.as_paper_photopaper_premium_matte));
        }else if(paperToSet.contains(ArticlePaper.PDigitalMatt.toString())){
            paperToSet = paperToSet.replace(ArticlePaper.PDigitalMatt.toString(),context.getString(R.string.pl_product_premium_poster_digital_matte));
        }
        // Unmatched input is returned untouched.
        return paperToSet;
    }


    //TODO replace calls of this with getName of ArticleProvider
    @JvmStatic
    fun getReadablePrintSize(context: Context, cat: ArticleCategory, prov: ArticleProvider): String {

        // Card categories map to fixed format resources. The listed size categories take the first
        // article id of the category and return its provider name, and every other category yields
        // an empty string.
        return when (cat) {
            ArticleCategory.CardSquare -> context.getResources().getString(R.string.creative_photos_format_9)
            ArticleCategory.CardWide -> context.getResources().getString(R.string.creative_photos_format_10)
            ArticleCategory.CardAll -> context.getResources().getString(R.string.creative_photos_format_11)
            ArticleCategory.CardPostcard -> context.getResources().getString(R.string.creative_photos_format_13)

            ArticleCategory.Size15x15,
            ArticleCategory.Size21x30,
            ArticleCategory.Size30x30,
            ArticleCategory.Size10x15,
            ArticleCategory.Size10x20,
            ArticleCategory.Size13x18 -> {
                try {
                    val articles = prov.getArticles(cat)

                    // The return inside let is a non-local return from getReadablePrintSize; an
                    // empty article list falls through to the empty string.
                    articles.firstOrNull()?.let { id ->
                        return prov.getName(id)
                    }


                    ""
                } catch (e: EntityNotFoundException) {
                    Log.e(UtilProductInfo::class.java, "Article not found for category: $cat");
                    ""
                }

            }

            else -> {
                ""
            }
        }
    }


    /**
     * Formats a single article's base price. isOfPrice selects formatMoneyOf, which is the only
     * branch that receives boldPrice. An unknown article yields an empty string.
     */
    @JvmStatic
    fun getPrice(articleId: Int, isOfPrice: Boolean, context: Context, articleProvider: ArticleProvider, boldPrice: Boolean): String {
        try {
            val price = articleProvider.getArticleBasePrice(articleId)

            val priceString: String

            if (isOfPrice)
                priceString = Formatter.formatMoneyOf(context, price, Asterisks.LEVEL_ONE, false, boldPrice)
            else
                priceString = Formatter.formatMoney(context, price, Asterisks.LEVEL_ONE, false)
            return priceString
        } catch (e: EntityNotFoundException) {
            e.printStackTrace()
        }

        return ""
    }

    /**
     * Fills a bottom bar with the price, an info icon and a popup describing the article. The
     * popup's click opens the price list with the given categories and preselection.
     */
    @JvmStatic
    @Throws(InterruptedException::class)
    fun setupSimplePriceInfo(context: Context,
                             articleId: Int,
                             bottomBar: ViewButtonNavigationBottomBar,
                             priceListCategories: PriceListCategories,
                             pricelistPreselection: ArticleCategory) {
        // Price, disclaimer and title are computed on the calling thread before any view is
        // touched.
        val ctx = AbsApplicationCewe.getInstance(context)
        val ceweResources = ctx.ceweResources;
        val artProv = ceweResources.articleProvider
        val priceText = getPrice(articleId, false, context, artProv, true)
        val priceDisclaimerText = PriceDisclaimer.getPriceDisclaimer(context, PriceDisclaimer.DisclaimerType.NORMAL, true)
        val productTitle = ProjectSpecifics.getArticleTitle(context, articleId)
        // set the visibility of the price info
        main.runLater {
            // The view updates run inside main.runLater, so the bar is changed only when that
            // queued block executes.
            bottomBar.setInfoText(priceText)
            bottomBar.showInfoIcon()
            // The popup text is HTML: price and title on one line, then a blank line, then the
            // disclaimer.
            bottomBar.setPopupHtmlText(priceText + "  " + productTitle + "<br><br>" + priceDisclaimerText)
            // add the click listener to the bottom bar
            bottomBar.setPopupClickListener(View.OnClickListener {
                PricelistActivity.launch(context, priceListCategories.asList(), pricelistPreselection)
            })
        }
    }

    /**
     * Returns the lower bound of the article's from-to text for the type. "3-5" gives "3", and a
     * single value such as "4" is returned whole because substringBefore returns the input when
     * "-" is absent.
     */
    @JvmStatic
    fun getShortestShippingTime(article: Article, type: DeliveryType): String? {
        val `val` = getFromToShippingTime(article, type)
        return `val`?.substringBefore("-")
    }

    /**
     * Minimum lower bound over the given article ids. The first article seeds the value and is
     * checked again in the loop, which cannot change the result. A missing article stops the scan
     * and returns the value found so far. Values are compared with toInt, so a non-numeric day
     * string throws NumberFormatException, which this method does not catch.
     */
    @JvmStatic
    fun getShortestShippingTime(articles: List<Int>, articleProvider: ArticleProvider, type: DeliveryType): String? {
        var shortVal: String? = null
        try {
            val startArticle: Int? = articles.firstOrNull();
            if (startArticle != null) {
                val article = articleProvider.getArticleById(startArticle);
                shortVal = getShortestShippingTime(article, type);
            }
            for (id in articles) {
                val article = articleProvider.getArticleById(id)

                val temp = getShortestShippingTime(article, type);
                // Articles without a time for this type (temp == null) never replace an existing
                // value.
                if(temp != null && (shortVal == null || temp.toInt() < shortVal.toInt())) {
                    shortVal = temp;
                }
            }
        } catch (e: EntityNotFoundException) {
            e.printStackTrace()
        }
        return shortVal
    }

    /**
     * Maximum upper bound over the given ids, built the same way as getShortestShippingTime. A
     * missing article ends the scan with the value found so far.
     */
    @JvmStatic
    fun getLongestShippingTime(articles: List<Int>, articleProvider: ArticleProvider, type: DeliveryType): String? {
        var longest: String? = null
        try {
            val first: Int? = articles.firstOrNull()
            if (first != null) {
                val firstArticle = articleProvider.getArticleById(first)
                longest = getLongestShippingTime(firstArticle, type)

            }

            for (id in articles) {
                val article = articleProvider.getArticleById(id)

                val temp = getLongestShippingTime(article, type)
                // While longest is still null, any temp is taken, including null. Otherwise a
                // larger numeric upper bound replaces it; for bounds "5", "8", "6" the result is
                // "8".
                if (longest == null || ((temp != null) && temp.toInt() > longest.toInt()))
                    longest = temp

            }
        } catch (e: EntityNotFoundException) {
            e.printStackTrace()
        }
        return longest
    }

    /**
     * Returns the upper bound of the article's from-to text: "3-5" gives "5", and "4" stays "4"
     * because substringAfter returns the input when "-" is absent.
     */
    @JvmStatic
    fun getLongestShippingTime(article: Article, type: DeliveryType): String? {
        val s = getFromToShippingTime(article, type)

        return s?.substringAfter("-")
    }

    /**
     * Reads the days text of the article's non-express shipping entry for the given delivery type.
     * If several entries match, the last one in the list wins, and null comes back when none match
     * or the article or its times are missing.
     */
    @JvmStatic
    fun getFromToShippingTime(article: Article?, type: DeliveryType): String? {

        var shippingTime: String? = null
        if (article != null && article.getShippingTimes() != null && article.getShippingTimes().getShippingTimes() != null) {
            for (s in article.getShippingTimes().getShippingTimes()) {
                // getExpress() == 0 restricts this to standard shipping entries.
                if (s.getDeliveryType() == type.id && s.getExpress() == 0) {
                    shippingTime = s.getDays()
                }
            }
        }

        // a range with equal bounds is returned as a single value
        if (shippingTime != null && shippingTime.contains("-")) {
            // Only the first two parts are compared, so "3-3" becomes "3" while "2-4" is returned
            // unchanged.
            val split = shippingTime.split("-")
            if (split[0] == split[1]) return split[0]
        }

        return shippingTime
    }


    /**
     * Combines separate shortest and longest searches over all articles of the category into one
     * range string.
     */
    @JvmStatic
    fun getLongestAndShortestShippingTime(category: ArticleCategory, provider: ArticleProvider, type: DeliveryType): String? {
        val longest = getLongestShippingTimeForCategory(category, provider, type)
        val shortest = getShortestShippingTimeForCategory(category, provider, type)

        return joinTimeRangeString(shortest, longest)


    }

    /**
     * Single-article convenience that wraps the id in a list and reuses the list overload.
     */
    @JvmStatic
    fun getLongestAndShortestShippingTime(article: Int, provider: ArticleProvider, type: DeliveryType): String? {
        val list: MutableList<Int> = mutableListOf()
        list.add(article)
        return getLongestAndShortestShippingTime(list, provider, type)
    }

    /**
     * Joins the two bounds into one range. If shortest is "2" and longest is "5", the result is
     * "2-5"; two equal values, including two nulls, give that value once. A single non-null bound
     * is returned alone because listOfNotNull drops the other.
     */
    private fun joinTimeRangeString(shortest: String?, longest: String?): String? {
        // if both are the same, return the value only once
        if (shortest == longest) return shortest
        return listOfNotNull(shortest, longest).joinToString("-")
    }

    /**
     * Both bounds scan the same id list independently, so each may come from a different article.
     */
    @JvmStatic
    fun getLongestAndShortestShippingTime(articles: List<Int>, provider: ArticleProvider, type: DeliveryType): String? {
        val longestShipVal = getLongestShippingTime(articles, provider, type)
        val shortestShipVal = getShortestShippingTime(articles, provider, type)
        return joinTimeRangeString(shortestShipVal, longestShipVal)
    }

    /**
     * Delegates to the list version with every article of the category; a missing article ends
     * that scan early.
     */
    @JvmStatic
    fun getShortestShippingTimeForCategory(category: ArticleCategory, articleProvider: ArticleProvider, type: DeliveryType): String? {
        val articles = articleProvider.getArticles(category)

        return getShortestShippingTime(articles, articleProvider, type)
    }

    @JvmStatic
    fun getLongestShippingTimeForCategory(category: ArticleCategory, articleProvider: ArticleProvider, type: DeliveryType): String? {
        val articles = articleProvider.getArticles(category)
        return getLongestShippingTime(articles, articleProvider, type)
    }

    /**
     * Merges the days of every shipping entry whose delivery type is among those the provider
     * lists for this article into one from-to range. Express entries are not filtered out here,
     * unlike the DeliveryType overload.
     */
    @JvmStatic
    fun getFromToShippingTime(article: Article, provider: ArticleProvider): String? {
        val shippingTimes: MutableList<String> = mutableListOf()
        // The provider is queried before the null check below, so this lookup happens even for
        // articles without shipping times.
        val noAirshipTypes = provider.getDeliveryTypes(article.getId());

        if (article.getShippingTimes() == null)
            return null;

        // DeliveryType.fromId converts the stored id so it can be compared with the provider's
        // DeliveryType list.
        for (shipTime in article.getShippingTimes().getShippingTimes()) {
            if (noAirshipTypes.contains(DeliveryType.fromId(shipTime.deliveryType))) {
                shippingTimes.add(shipTime.days)
            }

        }


        // An empty list produces null through getShortestAndLongestTime.
        return getShortestAndLongestTime(shippingTimes)
    }

    /**
     * All articles of the category, restricted to one delivery type, merged into one range.
     */
    @JvmStatic
    fun getFromToShippingTime(category: ArticleCategory, provider: ArticleProvider, delivery: DeliveryType): String? {
        val articles = provider.getArticles(category)
        return getFromToShippingTime(articles, provider, delivery)
    }

    /**
     * Computes a range per article of the category with the provider-aware overload and merges the
     * non-null results. For per-article ranges "2-4" and "3-6" the result is "2-6". A missing
     * article throws out of this method.
     */
    @JvmStatic
    fun getFromToShippingTime(category: ArticleCategory, provider: ArticleProvider): String? {
        val articles = provider.getArticles(category)
        val shippingTimes: MutableList<String> = mutableListOf()

        for (id in articles) {
            val article = provider.getArticleById(id)
            val temp = UtilProductInfo.getFromToShippingTime(article, provider)

            temp?.let { shippingTimes.add(it) };
        }

        return getShortestAndLongestTime(shippingTimes)
    }

    /**
     * Same merge as the category version, but over explicit ids; unknown ids propagate
     * EntityNotFoundException as declared.
     */
    @JvmStatic
    @Throws(EntityNotFoundException::class)
    fun getFromToShippingTime(articles: List<Int>, provider: ArticleProvider): String? {
        val shippingTimes: MutableList<String> = mutableListOf()

        for (articleId in articles) {
            val article = provider.getArticleById(articleId)
            val temp = getFromToShippingTime(article, provider)

            temp?.let { shippingTimes.add(it) }
        }

        return getShortestAndLongestTime(shippingTimes)
    }

    /**
     * Collects every entry matching the delivery id across all articles, express ones included,
     * and merges them. Articles without shipping times are skipped.
     */
    @JvmStatic
    fun getFromToShippingTime(articles: List<Int>, provider: ArticleProvider, delivery: DeliveryType): String? {
        val shippingTimes: MutableList<String> = mutableListOf()

        for (articleId in articles) {
            val article = provider.getArticleById(articleId)
            if (article.getShippingTimes() == null)
                continue;

            for (shipTime in article.getShippingTimes().getShippingTimes()) {
                if (shipTime.deliveryType == delivery.id) {
                    shippingTimes.add(shipTime.days)
                }
            }
        }

        return getShortestAndLongestTime(shippingTimes)
    }

    /**
     * Merges day strings of the form "n" or "a-b" into one range. Start becomes the smallest
     * positive lower bound, and end takes the first upper bound or any later one that is larger
     * and at most 365. For ["3-5", "1-7", "2"] start goes 3 then 1 and end goes 5 then 7, so the
     * result is "1-7". Non-numeric parts throw NumberFormatException.
     */
    @JvmStatic
    fun getShortestAndLongestTime(times: List<String>): String? {
        // Zero means "not set yet", so a real bound of 0 is indistinguishable from no value.
        var start = 0
        var end = 0

        for (time in times) {
            var temp_start: Int
            var temp_end: Int

            // Only the first two parts of a split are read; "2-4-6" is treated as "2-4".
            if (time.contains('-')) {
                val vals = time.split('-');
                val left = vals[0]
                val right = vals[1]

                temp_start = left.toInt()
                temp_end = right.toInt()

            } else {
                temp_start = time.toInt()
                temp_end = temp_start

            }

            // The first string always sets start, even to 0; later strings replace it only with a
            // smaller value that is at least 1.
            if (start == 0 || ((1 <= temp_start) && (start > temp_start))) {
                start = temp_start
            }

            // Upper bounds above 365 are never taken after the first string, but the first
            // string's bound is accepted as is.
            if (end == 0 || ((end + 1 <= temp_end) && (365 >= temp_end)))
                end = temp_end

        }

        // An empty list, or inputs that are all "0", give null.
        if (start == 0 && end == 0) return null

        // A single day count such as "5" comes out without a dash. If start stayed 0, only the end
        // is returned.
        return if (start == 0 || end == start) "$end" else "$start-$end"
    }


    /**
     * Articles without a base minimum price rank as Int.MAX_VALUE, so any priced article is
     * preferred. An empty list returns null.
     */
    private fun findArticleWithMinBasePrice(articles: List<Article>): Article? {
        return articles.minByOrNull { it.getBaseMinPriceNullable()?.price ?: Int.MAX_VALUE }
    }

    /**
     * Same tiles as getSubProductInfos, ordered by sortSubProductInfos.
     */
    @JvmStatic
    fun getSortedSubProductInfos(articleProvider: ArticleProvider, context: Context, hasDifferentCovers: Boolean, hasMaxPages: Boolean, hasPrice: Boolean, hasDeliveryTime: Boolean, hasSubtitle: Boolean, vararg category: ArticleCategory): List<SubProductInfo> {
        val preSortedSubProductInfos = getSubProductInfos(articleProvider, context, hasDifferentCovers, hasMaxPages, hasPrice, hasDeliveryTime, hasSubtitle, *category)

        return sortSubProductInfos(preSortedSubProductInfos)
    }

    /**
     * Sorts by paper priority, then by category priority, then by money. Unknown papers or
     * categories rank last via Int.MAX_VALUE. For example, a PPremiumMatt tile (index 1) precedes
     * a tile whose paper is not listed. compareBy treats a null money as smaller than any value,
     * so tiles without a price come first among otherwise equal tiles. The sort is stable, so
     * equal tiles keep their input order.
     */
    private fun sortSubProductInfos(subProductInfoList: List<SubProductInfo>): List<SubProductInfo> {
        //Ordering important Glossy should be displayed first
        val priorityToSort = arrayOf(ArticlePaper.PPremiumGlossy, ArticlePaper.PPremiumMatt, ArticlePaper.PPremiumPerlmut,
                ArticlePaper.PSilkRaster, ArticlePaper.PFineArtMatt)

        val categoryPrioritySort = arrayOf(ArticleCategory.NormalPrint, ArticleCategory.MatPrint, ArticleCategory.GlossyPrint,
                ArticleCategory.FotoPaperPrint)

        // indexOf returns -1 for a paper or category missing from the array, which is remapped so
        // such tiles sort after all listed ones.
        val paper_to_index = { paper: ArticlePaper? -> priorityToSort.indexOf(paper).let { if (it == -1) Int.MAX_VALUE else it } }
        val category_index = { category: ArticleCategory? -> categoryPrioritySort.indexOf(category).let { if (it == -1) Int.MAX_VALUE else it } }
        val remaining_index = { info: SubProductInfo -> info.getMoney() }

        //Sorting Priority is priority to sort and then price cheapest to most expensive
        return subProductInfoList.sortedWith(compareBy<SubProductInfo>({ paper_to_index(it.getPaper()) },
                { category_index(it.getPaperAndPrintCategory()) },
                { it.getMoney() }))
    }

    /**
     * Builds tiles for one category in one of two modes. With both covers and max pages it makes
     * one tile per cover-and-paper article; otherwise it makes one tile per paper, using that
     * paper's cheapest article. An EntityNotFoundException ends the loops, and the tiles built
     * before it are still returned.
     */
    @JvmStatic
    fun getSubProductInfos(articleProvider: ArticleProvider, context: Context, category: ArticleCategory,
                           hasDifferentCovers: Boolean, hasMaxPages: Boolean,
                           hasPrice: Boolean, hasDeliveryTime: Boolean, hasSubtitle: Boolean): MutableList<SubProductInfo> {
        val subProductInfoList = mutableListOf<SubProductInfo>()

        try {

            // Both flags must be set; either one alone falls back to the per-paper mode.
            if (hasDifferentCovers && hasMaxPages) {
                val covers = articleProvider.getCovers(category)
                for (cover in covers.keys) {
                    val papers = articleProvider.getPapers(category, cover)
                    for (paper in papers.keys) {
                        // The provider resolves exactly one article per category, cover and paper
                        // combination.
                        val article = articleProvider.getArticle(category, cover, paper)
                        val subProductInfo = SubProductInfo()
                        subProductInfo.setTitle(article.getCover() + " – " + paper.name)
                        // This mode requires every article to have a max page count; null throws
                        // at the !! assertion.
                        subProductInfo.setMaxPages(article.getMaxPages()!!)
                        if (hasPrice) {
                            val price = articleProvider.getArticleBasePrice(article.getId())
                            subProductInfo.setPrice(Formatter.formatMoneyOf(context, price, Asterisks.LEVEL_ONE))
                            subProductInfo.setMoney(price)
                        }

                        if (hasSubtitle) subProductInfo.setSubTitle(getSubtitleForPaperType(paper, context))

                        if (hasDeliveryTime && article.getShippingTimes() != null) {
                            subProductInfo.setDeliveryInDays(getFromToShippingTime(article, articleProvider))
                        }

                        subProductInfo.setCover(cover)
                        subProductInfo.setPaper(paper)
                        subProductInfoList.add(subProductInfo)

                        Log.d(UtilProductInfo::class.java, "SubProduct-Cover: " + article.getCover() + ", Paper: " + paper.name + ", MaxPages: " + article.getMaxPages().toString())
                    }
                }
            } else {
                // Map from paper to the article ids that use it; its iteration order decides the
                // tile order before any sorting.
                val papers = articleProvider.getPapers(category)

                for (entry in papers.entries) {
                    val paper = entry.key
                    val articleIds = entry.value
                    val subProductInfo = SubProductInfo()

                    val articles = mutableListOf<Article>()
                    for (articleId in articleIds) {
                        // Every id of the paper is loaded so the cheapest can be chosen; one
                        // missing id aborts the whole build through the outer catch.
                        articles.add(articleProvider.getArticleById(articleId))}

                    //Find cheapest article for pic
                    val article = findArticleWithMinBasePrice(articles)!!

                    // Delivery time and price shown on the tile come from the cheapest article,
                    // not from all articles of the paper.
                    if (hasDeliveryTime && article.getShippingTimes() != null) {
                        subProductInfo.setDeliveryInDays(getFromToShippingTime(article, articleProvider))
                    }

                    subProductInfo.setTitle(paper.name)
                    subProductInfo.setPaper(paper)

                    if (hasSubtitle) subProductInfo.setSubTitle(getSubtitleForPaperType(paper, context))

                    //Set Price
                    if (hasPrice) {
                        val price = articleProvider.getArticleBasePrice(article.getId())

                        subProductInfo.setPrice(Formatter.formatMoneyOf(context, price, Asterisks.LEVEL_ONE))
                        subProductInfo.setMoney(price)
                    }

                    subProductInfoList.add(subProductInfo)
                }
            }
        } catch (e: EntityNotFoundException) {
            // Only EntityNotFoundException is handled; other exceptions leave this method.
            Log.d(UtilProductInfo::class.java, "Could not get SubProductInfo for category: " + category.toString())
        }

        return subProductInfoList
    }

    /**
     * Defers the category tile build into a Callable. The lookup runs only when the returned
     * Callable is invoked, and its list is wrapped in Result.ok.
     */
    @JvmStatic
    fun getSubProductInfo(articleProvider: ArticleProvider, context: Context, category: ArticleCategory,
                          hasDifferentCovers: Boolean, hasMaxPages: Boolean,
                          hasPrice: Boolean, hasDeliveryTime: Boolean, hasSubtitle: Boolean): Callable<Result<MutableList<SubProductInfo>, out Err<*>>> {

        // Exceptions from the build are not converted into an error Result; they escape the
        // invocation.
        return Callable { Result.ok(getSubProductInfoInternal(articleProvider, context, category, hasDifferentCovers, hasMaxPages, hasPrice, hasDeliveryTime, hasSubtitle)) }
    }

    private fun getSubProductInfoInternal(articleProvider: ArticleProvider, context: Context, category: ArticleCategory,
                                          hasDifferentCovers: Boolean, hasMaxPages: Boolean, hasPrice: Boolean, hasDeliveryTime: Boolean, hasSubtitle: Boolean): MutableList<SubProductInfo> {
        val subProductInfoList = getSubProductInfos(articleProvider, context, category, hasDifferentCovers, hasMaxPages, hasPrice, hasDeliveryTime, hasSubtitle)


        return subProductInfoList
    }

    /**
     * Returns the minimum page count of the category's first article. It returns -1 when the
     * category has no articles or the article cannot be found.
     */
    @JvmStatic
    fun getMinimumPages(articleProvider: ArticleProvider, category: ArticleCategory): Int {
        var minPage = -1
        try {
            val articles = articleProvider.getArticles(category)
            val article = articles.firstOrNull()
            if (article != null) {
                val art = articleProvider.getArticleById(article)
                minPage = art.getMinPages()
            }
        } catch (e: EntityNotFoundException) {
            Log.d(UtilProductInfo::class.java, "Could not get SubProductInfo for category: " + category.toString())
        }

        return minPage
    }

    /**
     * Returns true as soon as any given article id has at least one addon category from
     * PEE_Cewe.ADDONS_VIDEO_STORAGE. A missing article ends the scan and returns false, even if
     * later ids were not checked.
     */
    @JvmStatic
    fun getVideoSupport(articleProvider: ArticleProvider, vararg forId: Int): Boolean {
        try {
            for (artId in forId) {
                val addon = articleProvider.getAddonCategories(artId, *PEE_Cewe.ADDONS_VIDEO_STORAGE)
                if (!addon.isEmpty()) return true
            }

        } catch (e: EntityNotFoundException) {
            Log.d(UtilProductInfo::class.java, "Video-Addons not found" + e.stackTrace.toString())
        }

        return false
    }

    /**
     * Category-based tile build followed by the shared priority and price sort.
     */
    @JvmStatic
    fun getSortedSubProductInfos(articleProvider: ArticleProvider, context: Context, category: ArticleCategory, hasDifferentCovers: Boolean, hasMaxPages: Boolean, hasPrice: Boolean, hasDeliveryTime: Boolean, hasSubtitle: Boolean): List<SubProductInfo> {
        val preSortedSubProductInfos = getSubProductInfos(articleProvider, context, category, hasDifferentCovers, hasMaxPages, hasPrice, hasDeliveryTime, hasSubtitle)

        return sortSubProductInfos(preSortedSubProductInfos)
    }

    /**
     * Lists the refinement choices for an article. Each addon whose categories include a
     * refinement category adds one entry per form value, priced from the addon's first base price.
     * A NONE entry is appended last only when at least one refinement was found, so articles
     * without refinements get an empty list.
     */
    @JvmStatic
    fun getAvailableRefinements(context: Context, articleId: Int): MutableList<RefinementData> {
        val absAppCewe = AbsApplicationCewe.getCeweResources(context)
        val artProv = absAppCewe.articleProvider
        val refinementAddOnData = mutableListOf<RefinementData>()

        // Exceptions from the provider here are not caught.
        val addons = artProv.getAddOnByArticle(articleId)
        for (addon in addons) {
            val addonCat = artProv.getAddonCategories(addon.getId())
            val contains = containsRefinement(addonCat)
            if (contains) {
                // Every form of the same addon gets the same addon id and price; only the
                // refinement type differs.
                val forms = addon.getForms().getForms()
                for (form in forms) {
                    val refinementType = RefinementType.fromString(form.getValue())
                    val addonId = addon.getId()
                    // Reads index 0 of the base prices, so each refinement addon is expected to
                    // carry at least one base price.
                    val money = Money.moneyOf(artProv.getCurrency(), addon.getBasePrices().getPrices()[0].getPrice().toLong())
                    val price = Formatter.formatMoney(context, money)

                    refinementAddOnData.add(RefinementData(refinementType, addonId, price))
                }
            }
        }

        // add NONE to the last list entry
        if (!refinementAddOnData.isEmpty()){
            // The NONE option uses id 0 and no price.
            refinementAddOnData.add(RefinementData(RefinementType.NONE, 0, null))
        }
        return refinementAddOnData
    }

    /**
     * Maps each refinement type to its localized option label.
     */
    @JvmStatic
    fun getTranslatedNameForRefinement(context: Context, refinementType: RefinementType): String {
        // The when covers every RefinementType without an else, so adding a new constant stops
        // this from compiling until it is handled.
        return when (refinementType) {
            RefinementType.GOLD_FOIL -> {
                context.getString(R.string.refinement_option_gold)
            }
            RefinementType.SILVER_FOIL -> {
                context.getString(R.string.refinement_option_silver)
            }
            RefinementType.ROSE_FOIL -> {
                context.getString(R.string.refinement_option_rose)
            }
            RefinementType.DIGITAL_EMBOSSING -> {
                context.getString(R.string.refinement_option_clear)
            }
            RefinementType.NONE -> {
                context.getString(R.string.refinement_option_none)
            }
        }
    }

    /**
     * True when the addon's categories share at least one element with
     * AddonCategory.getRefinements().
     */
    @JvmStatic
    fun containsRefinement(categories: Set<AddonCategory>): Boolean {
        return categories.intersect(listOf(*AddonCategory.getRefinements())).isNotEmpty()

    }

    /**
     * Formats one article's lowest price, picking the formatMoneyOf variant when several prices
     * could apply. With base prices [500, 700] the variant is used, while [500, 500] counts as one
     * distinct price and uses formatMoney without asterisks. A discount list with more than one
     * entry also selects the variant. A missing price or a formatting failure returns an empty
     * string.
     */
    @JvmStatic
    @JvmOverloads
    fun getLowestPrice(article: Article, articleProvider: ArticleProvider, context: Context, includeDiscounts: Boolean = true, disableAsterisksInOfPrices: Boolean = false): String {

        // set if the price has to be shown as a "from" price
        var did_block = false

        val basePrices = article.getBasePrices()
        val currentPriceList: MutableList<Int> = mutableListOf()

        // Every base price value is collected here, before the distinct count below.
        for (price in basePrices.prices) {
            currentPriceList.add(price.price)
        }
        if (currentPriceList.distinct().count() > 1)
            did_block = true


        // A discount list with a single entry does not by itself switch to the variant.
        if (includeDiscounts && article.getDiscountPrices() != null && article.getDiscountPrices().prices.size > 1) {
            did_block = true

        }

        // The Money overload also applies includeDiscounts, so a discount can become the displayed
        // price.
        val lowestPriceMoney = getLowestPrice(article, articleProvider, includeDiscounts)
        var lowestPrice: String = ""
        if (lowestPriceMoney != null) {
            try {
                // disableAsterisksInOfPrices affects only the variant branch; the single-price
                // branch always uses Asterisks.LEVEL_NONE.
                lowestPrice = if (did_block) {
                    Formatter.formatMoneyOf(context, lowestPriceMoney, if (disableAsterisksInOfPrices) Asterisks.LEVEL_NONE else Asterisks.LEVEL_ONE)

                } else {
                    Formatter.formatMoney(context, lowestPriceMoney, Asterisks.LEVEL_NONE)

                }
            } catch (t: Throwable) {
                LoggerFactory.getLogger(UtilProductInfo::class.java).warn("failed to retrieve lowest price for " + article.id, t)

            }
        }

        return lowestPrice
    }

    /**
     * Returns the lowest base price, or discount price when includeDiscounts is set, as Money in
     * the provider's currency. Unlike the id-list version, no input-source filter is applied. It
     * returns null when no price is usable or the currency lookup fails.
     */
    @JvmStatic
    fun getLowestPrice(article: de.brilaro.cewe.xtci.model.Article, articleProvider: ArticleProvider, includeDiscounts: Boolean): de.brilaro.core.i18n.Money? {

        var minPrice = Integer.MAX_VALUE

        val basePrices = article.getBasePrices()
        // Entries without a price are skipped, and equal prices keep the first minimum found.
        for (price in basePrices.prices) {
            if (price.priceNullable != null && price.price < minPrice) {
                minPrice = price.price
            }
        }

        // Discount prices compete with base prices under the same strict less-than rule.
        if (includeDiscounts && article.getDiscountPrices() != null) {
            val discountPrices = article.getDiscountPrices()

            for (price in discountPrices.prices) {
                if (price.priceNullable != null && price.price < minPrice) {
                    minPrice = price.price
                }
            }
        }

        // Integer.MAX_VALUE is the sentinel left untouched when no entry carried a price.
        if (minPrice == Integer.MAX_VALUE) {
            LoggerFactory.getLogger(UtilProductInfo::class.java).error("getLowestPrice: could not find the lowest price for article ids: " + article.id)
            return null
        }


        // Failures while getting the currency or building Money are logged and turned into null.
        val minPriceMoney = try {
            val mCur = articleProvider.getCurrency()
            de.brilaro.core.i18n.Money.moneyOf(mCur, minPrice.toLong())
        } catch (t: Throwable) {
            LoggerFactory.getLogger(UtilProductInfo::class.java).warn("failed to retrieve lowest price for " + article.id, t)
            null
        }

        return minPriceMoney
    }
}
