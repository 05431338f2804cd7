/*
 * Describes one product category offered for a device, with its display resources, supplier data
 * and the variants that may be shown, and passes it between Android components as a Parcelable.
 * getDeviceCategories fetches the WCI products for a marketing name and turns each one into a
 * category through createCategoryByProduct. That step checks the product against CaseData and
 * filters the product's variants. getLowestPrice later works out a price for one such category.
 */
package de.brilaro.applib_mobilecase.model.state

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import de.brilaro.applib_mobilecase.WCIFactory
import de.brilaro.applib_mobilecase.model.CaseData
import de.brilaro.applib_mobilecase.model.getSupportedCategory
import de.brilaro.applib_mobilecase.model.getVariant
import de.brilaro.applib_mobilecase.model.getVariantType
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo
import de.brilaro.cewe.resources.ArticleCategory
import de.brilaro.cewe.wci.Product
import de.brilaro.core.concurrent.Interrupt
import de.brilaro.http_utils.SimpleHttp
import java.io.IOException

data class CaseStateCategory(
    val deviceMarketingName: String,
    val articleId: Int,
    val title: Int,
    val subtitle: Int,
    val infoText: Int,
    val image: Int,
    val articleCategory: ArticleCategory,
    val model: String,
    val supplier: String,
    val variants : List<Variant>,
) : CaseState, Parcelable {
    data class Variant(
        val productCode: String,
        val typeName: String,
        val version: String,
        val imageId: Int?= null,
    ) : Parcelable {
        /**
         * Reads the fields in the same order writeToParcel writes them. The fourth int is a
         * presence flag: 0 gives a null imageId, and any other value means the image id follows.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            if (parcel.readInt() == 0) null else parcel.readInt()
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(productCode)
            parcel.writeString(typeName)
            parcel.writeString(version)
            // presence flag, followed by the value only if present
            if (imageId != null) {
                parcel.writeInt(1)
                parcel.writeInt(imageId)
            } else {
                parcel.writeInt(0)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Variant> {
            override fun createFromParcel(parcel: Parcel): Variant {
                return Variant(parcel)
            }

            override fun newArray(size: Int): Array<Variant?> {
                return arrayOfNulls(size)
            }
        }
    }


    /**
     * Must read in exactly the order writeToParcel uses below. The category travels as its enum
     * name, so valueOf throws if the name is not an ArticleCategory constant. The variant list is
     * a count followed by that many Variant records.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        ArticleCategory.valueOf(parcel.readString()!!),
        parcel.readString()!!,
        parcel.readString()!!,
        mutableListOf<Variant>().apply {
            val size = parcel.readInt()
            for (i in 0 until size) {
                add(Variant.CREATOR.createFromParcel(parcel))
            }
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(deviceMarketingName)
        parcel.writeInt(articleId)
        parcel.writeInt(title)
        parcel.writeInt(subtitle)
        parcel.writeInt(infoText)
        parcel.writeInt(image)
        parcel.writeString(articleCategory.name)
        parcel.writeString(model)
        parcel.writeString(supplier)
        parcel.writeInt(variants.size)
        // Variants are written inline with no length of their own, so the reader depends on the
        // count written just before them.
        variants.forEach {it.writeToParcel(parcel,0)}
    }



    override fun describeContents(): Int {
        return 0
    }

    /**
     * Loads every article of this category and hands them to UtilProductInfo to get the lowest
     * price. The Interrupt.check calls sit between the steps so an interrupted thread can stop
     * with InterruptedException instead of going on.
     */
    @Throws(InterruptedException::class)
    fun getLowestPrice(context: Context) : String {
        val ceweResources = AbsApplicationCewe.getCeweResources(context)

        val articleProvider = ceweResources.articleProvider
        Interrupt.check()
        val articles = articleProvider
            .getArticlesByCategories(articleCategory)
        Interrupt.check()

        return UtilProductInfo.getLowestPrice(articles, articleProvider, context, false, false)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CaseStateCategory> {
            override fun createFromParcel(parcel: Parcel): CaseStateCategory {
                return CaseStateCategory(parcel)
            }

            override fun newArray(size: Int): Array<CaseStateCategory?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Returns null when CaseData does not support the product id. It throws if the supported
         * category lacks a subTitle or infoText, because of the !! in the constructor call.
         */
        private fun createCategoryByProduct(
            context: Context,
            product: Product,
            marketingName: String,
        ): CaseStateCategory? {
            // outside the live server, variants without case data are shown as well
            val showUnknown = (AbsApplicationCewe.getServerMode(context) != AbsApplicationCewe.ServerMode.Live)
            val category = CaseData.getSupportedCategory(context, product.productId) ?: return null

            // A variant with no known variant type is always dropped. A variant that CaseData does
            // not know is kept, without an image, only outside Live mode. A known variant is kept,
            // with its image, only when it is marked supported. The survivors are reduced to one
            // per typeName, keeping the greatest productCode by string order. For example, codes
            // "100" and "200" leave "200", but "9" beats "10".
            val variantsToDisplay = product.variants
                .mapNotNull { productVariant ->
                    category.getVariant(productVariant.variant).let { knownVariant ->
                        if (productVariant.getVariantType() == null) {
                            null
                        } else if (knownVariant == null && showUnknown) {
                            CaseStateCategory.Variant(productVariant.productCode, productVariant.variant, productVariant.version)
                        } else if (knownVariant?.isSupported == true) {
                            CaseStateCategory.Variant(productVariant.productCode, productVariant.variant, productVariant.version, knownVariant.image)
                        } else {
                            null
                        }
                    }
                }.groupBy { it.typeName }
                .values.mapNotNull { it.maxByOrNull { it.productCode } }

            return CaseStateCategory(marketingName, product.productId, category.title, category.subTitle!!, category.infoText!!, category.image, category.articleCategory, product.model, product.vendor, variantsToDisplay)
        }

        @JvmStatic
        @Throws(InterruptedException::class, IOException::class, SimpleHttp.UnexpectedResponse::class)
        fun getDeviceCategories(context: Context, marketingName: String): List<CaseStateCategory> {
            val wci = WCIFactory.createWCI(context)
            val products = wci.getProducts(marketingName)

            // Position in CaseData.categories sets the display order. A category missing from that
            // list gets index -1 and sorts ahead of all listed ones.
            val categoryOrder = CaseData.categories.map { it.articleCategory }
            // A product that gives no category, or no visible variants, is dropped. When an
            // articleCategory repeats, only the first one in WCI product order is kept.
            return products.mapNotNull {
                createCategoryByProduct(context, it, marketingName)
            }
                .filter { it.variants.isNotEmpty() }
                .distinctBy { it.articleCategory }
                .sortedBy { categoryOrder.indexOf(it.articleCategory) };
        }
    }
}
