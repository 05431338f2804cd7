package de.obberix.dlp.model

import kotlinx.serialization.Serializable

/**
 * A design of the portal: its element id, the production id and price class the order needs, and
 * its features (e.g. the months layout of a calendar design).
 */
@Serializable
class Design(
    val designElementId: Int,
    val productionId: String,
    val priceClass: String,
    val name: String? = null,
    private val features: List<String> = emptyList(),
) {
    fun getFeatures(): List<String> = features
}
