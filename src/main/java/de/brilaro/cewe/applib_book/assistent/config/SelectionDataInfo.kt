package de.brilaro.cewe.applib_book.assistent.config

import androidx.annotation.StringRes

import de.brilaro.cewe.applib_book.utils.UtilPhotobook

import java.io.Serializable

/**
 * @param data is the information what has been selected in the config
 * @param priceCalculator The price calculator for the selection
 * @param warning is a warning for the selection
 * @param sortingObject is a sorting object
 * @param header is the header text of this data
 */
data class SelectionDataInfo @JvmOverloads constructor(
        val data: Serializable?,
        val drawableResId: Int,
        @StringRes val titleResId: Int,
        val description: String?,
        val priceCalculator: UtilPhotobook.PriceCalculator?,
        val warning: String?,
        val sortingObject: Any? = null,
        val header: String? = null

) : Serializable
