package de.brilaro.adobe.client.response.common.payload

import kotlinx.serialization.Serializable

/**
 * How the catalog sorts its assets: the sort key and its direction.
 */
@Serializable
data class AssetSortOrder(
    val sortBy: String = "",
    val ascending: Boolean = false,
)
