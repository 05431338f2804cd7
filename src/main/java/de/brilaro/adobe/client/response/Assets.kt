/*
 * Holds one deserialized page of assets and lets callers use it directly as a read-only list: each
 * List member here forwards to the private resources list. It also satisfies Page through the
 * links map. Every property has a default, so JSON fields that are absent deserialize to empty
 * values.
 */
package de.brilaro.adobe.client.response

import de.brilaro.adobe.client.response.common.Link
import de.brilaro.adobe.client.response.common.Page
import kotlinx.serialization.Serializable

@Serializable
data class Assets(
    val base: String = "",
    private val resources: List<Asset> = listOf<Asset>(),
    private val last_updated: String = "",
    override val links: Map<String, Link> = mapOf<String, Link>(),

    ) : Page, List<Asset> {
    /**
     * Indexes the wrapped list, so any index outside 0 until size fails just as it would on
     * resources.
     */
    override fun get(index: Int): Asset {
        return resources[index]
    }

    override fun contains(element: Asset): Boolean {
        return resources.contains(element)
    }

    override fun containsAll(elements: Collection<Asset>): Boolean {
        return resources.containsAll(elements)
    }

    override val size: Int

        get() = resources.size

    override fun indexOf(element: Asset): Int {
        return resources.indexOf(element)
    }

    override fun isEmpty(): Boolean {
        return resources.isEmpty()
    }

    override fun iterator(): Iterator<Asset> {
        return resources.iterator()
    }

    override fun lastIndexOf(element: Asset): Int {
        return resources.lastIndexOf(element)
    }

    override fun listIterator(): ListIterator<Asset> {
        return resources.listIterator()
    }

    override fun listIterator(index: Int): ListIterator<Asset> {
        return resources.listIterator(index)
    }

    /**
     * The start index is inclusive and the end index is exclusive, so subList(0, 2) yields the
     * first two assets.
     */
    override fun subList(fromIndex: Int, toIndex: Int): List<Asset> {
        return resources.subList(fromIndex, toIndex)
    }

}
