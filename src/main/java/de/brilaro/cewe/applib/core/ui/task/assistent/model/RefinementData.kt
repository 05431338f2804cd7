/*
 * Pairs a cover refinement type with an add-on id and an optional price text. It maps the type to
 * a preview drawable, an editor drawable, a translated title and a "plus price" label for the UI.
 */
package de.brilaro.cewe.applib.core.ui.task.assistent.model

import android.content.Context

import androidx.annotation.DrawableRes

import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo
import de.brilaro.cewe.wdyppm.v1.RefinementType

class RefinementData(val refinementType: RefinementType, val addOnId: Int, val priceText: String?) {

    /**
     * The when has no else branch, so as an expression it compiles only while it lists every
     * RefinementType. A new type needs a drawable here and in drawableEditorRes.
     */
    val drawableRes: Int
        @DrawableRes
        get() = when (refinementType) {
            RefinementType.NONE -> R.drawable.photobook_hardcover_no_fx
            RefinementType.GOLD_FOIL -> R.drawable.photobook_hardcover_fx_gold
            RefinementType.SILVER_FOIL -> R.drawable.photobook_hardcover_fx_silver
            RefinementType.ROSE_FOIL -> R.drawable.photobook_hardcover_fx_rose
            RefinementType.DIGITAL_EMBOSSING -> R.drawable.photobook_hardcover_fx_gloss
        }

    /**
     * Same cases as drawableRes, but these drawables are for the editor.
     */
    val drawableEditorRes: Int
        @DrawableRes
        get() = when (refinementType) {
            RefinementType.NONE -> R.drawable.editor_photobook_hardcover_no_fx
            RefinementType.GOLD_FOIL -> R.drawable.editor_photobook_hardcover_fx_gold
            RefinementType.SILVER_FOIL -> R.drawable.editor_photobook_hardcover_fx_silver
            RefinementType.ROSE_FOIL -> R.drawable.editor_photobook_hardcover_fx_rose
            RefinementType.DIGITAL_EMBOSSING -> R.drawable.editor_photobook_hardcover_fx_gloss
        }

    fun getTitle(context: Context): String {
        return UtilProductInfo.getTranslatedNameForRefinement(context, refinementType)
    }

    /**
     * @return String or null, if no price is set.
     */
    fun getPlusPriceText(context: Context): String? {
        // Both null and "" give null, so no label is shown. A price text of "4,99" gives the
        // plus_for_price string, a space, then "4,99".
        if (priceText.isNullOrEmpty()) return null
        return context.getString(R.string.plus_for_price) + " " + priceText
    }
}
