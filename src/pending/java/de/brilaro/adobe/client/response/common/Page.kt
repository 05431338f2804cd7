package de.brilaro.adobe.client.response.common

interface Page<T> : List<T> {
    fun getLinks(): Map<String, Link>
    /**
     * Returns null when no next link exists, meaning no further page.
     */
    fun getNext(): String? {
        return getLinks()["next"]?.href
    }
}
