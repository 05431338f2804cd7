/*
 * Paged collection; getNext yields the next link's href, or null without one.
 */
package de.brilaro.adobe.client.response.common

interface Page {
    val links: Map<String, Link>
    fun getNext(): String? {
        return links["next"]?.href
    }
}
