package de.brilaro.adobe.client.response.common

/**
 * The renditions of an asset, named as the API's path segments, each with its longest edge.
 * The server makes the big ones only when asked (see CatalogEndpoint.assetRendition).
 */
@Suppress("EnumEntryName")
enum class RenditionType(val size: Int, val isGeneratedByServer: Boolean) {
    thumbnail2x(320, false),
    `640`(640, false),
    `1280`(1280, false),
    `2048`(2048, false),
    `2560`(2560, true),
    fullsize(Int.MAX_VALUE, true);

    companion object {
        /**
         * The smallest rendition that covers the size, e.g. 700 gives 1280.
         */
        fun byImageSize(size: Int): RenditionType = values().first { it.size >= size }
    }
}
