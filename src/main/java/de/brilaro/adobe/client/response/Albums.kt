/*
 * Holds one serializable page of albums; the page's own list operations read the decoded albums.
 */
package de.brilaro.adobe.client.response

import de.brilaro.adobe.client.response.common.Link
import de.brilaro.adobe.client.response.common.Page
import kotlinx.serialization.Serializable

/**
 * Defaults let missing fields decode as empty, and List delegation lets callers index and iterate
 * albums directly.
 */
@Serializable
data class Albums(
    val base: String = "",
    private val resources: List<Album> = listOf(),
    override val links: Map<String, Link> = mapOf(),

) : Page, List<Album> by resources
