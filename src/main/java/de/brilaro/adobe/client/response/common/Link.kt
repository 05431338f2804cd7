package de.brilaro.adobe.client.response.common

import kotlinx.serialization.Serializable

/**
 * Contains relative and absolute links, which may be relevant for the current object.
 * For collections, the links MAY contain a next URL, describing the next page in the list.
 */
@Serializable
data class Link(
    // the relative or absolute URL
    val href: String = "",
    // if this is a template containing parameter markers
    val templated: Boolean = false,
)
