/*
 * Holds the fixed catalogue of phone case kinds for this module. Each Category ties an
 * ArticleCategory to its title, subtitle, info text and picture resources, and lists the Variants
 * it offers. The enum constant names also act as lookup keys: the helpers in UtilCaseData match
 * product variant strings and variant names against VariantType names, so these names and those
 * strings must agree exactly.
 */
package de.brilaro.applib_mobilecase.model

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import de.brilaro.applib_mobilecase.R
import de.brilaro.cewe.resources.ArticleCategory

object CaseData {



    /**
     * Constant names are matched case-sensitively by valueOf and by name comparison. Renaming one,
     * for example mat to matte, means products that still carry the old string resolve to no
     * variant type. titlePart holds a string resource id.
     */
    enum class VariantType(val titlePart: Int) {
        bamboo(R.string.mc_variant_bamboo),
        walnut(R.string.mc_variant_walnut),
        black(R.string.mc_variant_black),
        white(R.string.mc_variant_white),
        caramel(R.string.mc_variant_caramel),
        transparent(R.string.mc_variant_transparent),
        anthracite(R.string.mc_variant_anthracite),
        brown(R.string.mc_variant_brown),
        gold(R.string.mc_variant_gold),
        rosegold(R.string.mc_variant_rosegold),
        glossy(R.string.mc_variant_glossy),
        mat(R.string.mc_variant_mat)
    }

    /**
     * One selectable finish of a Category. image is an optional drawable resource. isSupported
     * defaults to true, and every entry in categories keeps that default.
     */
    data class Variant(
        val type: VariantType,
        @DrawableRes
        val image: Int? = null,
        val isSupported: Boolean = true
    )

    /**
     * isSupported decides whether this category's articleCategory counts as supported when
     * articles are filtered. Every entry below leaves it true, so all five categories are offered.
     */
    data class Category(
        val articleCategory: ArticleCategory,
        @StringRes
        val title: Int,
        @StringRes
        val subTitle: Int? = null,
        @StringRes
        val infoText: Int? = null,
        @DrawableRes
        val image: Int,
        val variants: List<Variant>,
        val isSupported: Boolean = true
    )


    /**
     * Lookups take the first entry whose articleCategory matches, so a second entry with the same
     * ArticleCategory would never be found.
     */
    val categories = listOf(


        Category(
            ArticleCategory.PremiumMobileCase,
            R.string.mc_case_premium,
            R.string.mc_case_premium_subheadline,
            R.string.mc_case_premium_info,
            R.drawable.prod_case_premium_01,
            listOf(
                Variant(VariantType.glossy, R.drawable.prod_case_premium_detail_white_01),
                Variant(VariantType.mat, R.drawable.prod_case_premium_detail_white_matte_01)
            )
        ),

        Category(
            ArticleCategory.SiliconMobileCase,
            R.string.mc_case_silicon,
            R.string.mc_case_silicon_subheadline,
            R.string.mc_case_silicon_info,
            R.drawable.prod_case_silicone_01,
            listOf(
                Variant(VariantType.white, R.drawable.prod_case_silicone_detail_white_01),
                Variant(VariantType.transparent, R.drawable.prod_case_silicone_detail_black_01),
                Variant(VariantType.gold, R.drawable.prod_case_silicone_detail_creme_01),
                Variant(VariantType.rosegold, R.drawable.prod_case_silicone_detail_pink_01),
                Variant(VariantType.black, R.drawable.prod_case_silicone_detail_black_matte_01),
            )
        ),

        Category(
            ArticleCategory.HardMobileCase,
            R.string.mc_case_hard,
            R.string.mc_case_hard_subheadline,
            R.string.mc_case_hard_info,
            R.drawable.prod_case_hard_01,
            listOf(
                Variant(VariantType.transparent, R.drawable.prod_case_hard_detail_black_01),
                Variant(VariantType.black, R.drawable.prod_case_hard_detail_black_matte_01),
                Variant(VariantType.white, R.drawable.prod_case_hard_detail_white_01)
            )
        ),

        Category(
            ArticleCategory.ToughMobileCase,
            R.string.mc_case_tough,
            R.string.mc_case_tough_subheadline,
            R.string.mc_case_tough_info,
            R.drawable.prod_case_tough_01,
            listOf(
                Variant(VariantType.glossy, R.drawable.prod_case_tough_detail_black_01),
                Variant(VariantType.mat, R.drawable.prod_case_tough_detail_black_matte_01)
            )
        ),



        Category(
            ArticleCategory.SleeveBagMobileCase,
            R.string.mc_case_sleeve,
            R.string.mc_case_sleeve_subheadline,
            R.string.mc_case_sleeve_info,
            R.drawable.prod_case_sleeve_bag_01,
            listOf(
                Variant(VariantType.black, R.drawable.prod_case_sleeve_bag_detail_black_01),
                Variant(VariantType.white, R.drawable.prod_case_sleeve_bag_detail_white_01),
                Variant(VariantType.caramel, R.drawable.prod_case_sleeve_bag_detail_brown_01)
            )
        )

    )

}
