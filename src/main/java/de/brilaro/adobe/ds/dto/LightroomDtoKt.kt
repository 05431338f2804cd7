/*
 * Turns Lightroom catalog, album and asset data into datasource DTOs, either as one entry or as a
 * paged listing of a parent's children. Both public iterators first resolve the Id to a
 * LightroomItem; when the id carries no Lightroom item, they fetch the client's root catalog. They
 * then query the catalog endpoint for that catalog. Remote calls run inside runBlocking, so
 * callers block until each fetch completes. For the catalog root, a composite pager lists every
 * album page and then continues with the catalog's asset pages.
 */
package de.brilaro.adobe.ds.dto

import de.brilaro.adobe.client.AdobeLightroomClient
import de.brilaro.adobe.client.CatalogEndpoint
import de.brilaro.adobe.client.response.Album
import de.brilaro.adobe.client.response.Albums
import de.brilaro.adobe.client.response.Asset
import de.brilaro.adobe.client.response.Assets
import de.brilaro.adobe.ds.util.timeValue
import kotlinx.coroutines.runBlocking
import std.datasource.DS
import std.datasource.DTO
import std.datasource.Iterator
import std.datasource.buildDTO
import std.datasource.abstractions.dao.DTCreatedAt
import std.datasource.abstractions.dao.DTDisplayName
import std.datasource.abstractions.dao.DTEntryType
import std.datasource.abstractions.dao.DTId
import std.datasource.abstractions.dao.DTLastMod
import std.datasource.abstractions.dao.DTMimeType
import std.datasource.abstractions.dao.DTParentId
import std.datasource.abstractions.dao.DTPixelRotatedDimension
import std.datasource.abstractions.dao.DTRepresentatives
import std.datasource.abstractions.dao.DTRevision
import std.datasource.abstractions.dao.DTTakenAt
import std.datasource.abstractions.dao.Id

/**
 * Yields exactly one DTO. assetId is checked before albumId, so an item with both becomes an asset
 * entry parented under its album. An item with neither becomes the root directory.
 */
fun AdobeLightroomClient.singleDtoIterator(id: Id): Iterator<DTO> {
    val lrItem = getLightroomItemOrFetchRootCatalog(id)

    val catalogEndpoint = catalogEndpoint(lrItem.catalogId)

    return DS.iteratorFrom(
        listOf(
            if (lrItem.assetId != null) {
                val asset = runBlocking { catalogEndpoint.asset(lrItem.assetId) }
                asset.toDto(lrItem.catalogId, lrItem.albumId)
            } else if (lrItem.albumId != null) {
                val album = runBlocking { catalogEndpoint.album(lrItem.albumId) }
                album.toDto(lrItem.catalogId)
            } else {
                rootDto(lrItem.catalogId)
            }
        )
    )

}

/**
 * An album lists its assets. Anything else, including an item that only has an asset id, lists the
 * whole catalog's albums and assets.
 */
fun AdobeLightroomClient.childrenDtoIterator(parentId: Id): Iterator<DTO> {
    val lrItem = getLightroomItemOrFetchRootCatalog(parentId)
    val catalogEndpoint = catalogEndpoint(lrItem.catalogId)

    return if (lrItem.albumId != null) {
        getDtoIterator(PagingDtoAlbumAssets(catalogEndpoint, lrItem.albumId))
    } else {
        // pages through all albums first, then through all assets of the catalog
        getDtoIterator(
            object : PagingDto<Any, Collection<Any>> {
                // Both pagers share one catalogEndpoint: self supplies album pages and other
                // supplies asset pages.
                private val self = PagingDtoAlbums(catalogEndpoint)
                private val other = PagingDtoAssets(catalogEndpoint)


                override suspend fun initialPage(): Collection<Any> {
                    return self.initialPage()
                }

                // An Albums page hands over to other.initialPage() once self reports no further
                // album page, which is where the listing switches from albums to assets. A page of
                // any other type ends paging with null.
                override suspend fun nextPage(page: Collection<Any>?): Collection<Any>? {
                    return when (page) {
                        is Albums -> {
                            if (self.hasNextPage(page)) {
                                self.nextPage(page)
                            } else {
                                other.initialPage()
                            }
                        }

                        is Assets -> {
                            other.nextPage(page)
                        }

                        else -> null
                    }
                }

                // Any Albums page, including the last one, reports a next page, because the asset
                // pages still follow it.
                override fun hasNextPage(page: Collection<Any>): Boolean {
                    return when (page) {
                        is Albums -> {
                            true
                        }

                        is Assets -> {
                            other.hasNextPage(page)
                        }

                        else -> false
                    }
                }

                // Routes each resource back to the pager whose page type produced it.
                override fun getResourceDTO(resource: Any): DTO {
                    return when (resource) {
                        is Album -> {
                            self.getResourceDTO(resource)
                        }

                        is Asset -> {
                            other.getResourceDTO(resource)
                        }

                        else -> {
                            throw IllegalStateException("unsupported resource of type ${resource.javaClass}")
                        }
                    }

                }

            }
        )
    }
}


/**
 * The fallback item sets only catalogId, so callers see no album or asset and treat it as the
 * root.
 */
private fun AdobeLightroomClient.getLightroomItemOrFetchRootCatalog(id: Id): LightroomItem {
    return id.lightroom ?: run {
        val catalog = runBlocking { this@getLightroomItemOrFetchRootCatalog.catalog() }
        LightroomItem(
            catalogId = catalog.id
        )
    }
}


/**
 * The root entry has no DTParentId, unlike album and asset entries.
 */
private fun rootDto(catalogId: String): DTO {
    return buildDTO("adobe_lightroom") {
        put(DTId::class.java, DTId(lightroomDataSourceId(catalogId)))
        put(DTEntryType::class.java, DTEntryType(DTEntryType.EntryType.Directory))
    }
}


/**
 * The album id sits directly under the catalog root. A missing revision becomes "undefined", and
 * an unparseable update time becomes 100L. The creation time is set only when it parses.
 */
fun Album.toDto(catalogId: String): DTO {
    return buildDTO("adobe_lightroom") {
        put(DTId::class.java, DTId(lightroomDataSourceId(catalogId, id)))
        put(DTParentId::class.java, DTParentId(lightroomDataSourceId(catalogId)))
        put(DTEntryType::class.java, DTEntryType(DTEntryType.EntryType.Directory))
        put(DTRevision::class.java, DTRevision(revision_ids.lastOrNull() ?: "undefined"))
        put(DTLastMod::class.java, DTLastMod(updated.timeValue() ?: 100L))
        created.timeValue()?.let { c ->
            put(DTCreatedAt::class.java, DTCreatedAt(c))
        }
        put(DTDisplayName::class.java, DTDisplayName(payload.name))
        // The cover asset is addressed under this album. An empty or absent cover id adds no
        // representative.
        payload.cover?.id?.takeIf { it.isNotEmpty() }?.let { coverId ->
            put(DTRepresentatives::class.java, DTRepresentatives(listOf(lightroomDataSourceId(catalogId, id, coverId))))
        }


    }
}

/**
 * albumId decides both the id and the parent: with null the asset hangs directly under the catalog
 * root, otherwise under that album.
 */
fun Asset.toDto(catalogId: String, albumId: String? = null): DTO {
    return buildDTO("adobe_lightroom") {
        put(DTId::class.java, DTId(lightroomDataSourceId(catalogId, albumId, id)))
        put(DTParentId::class.java, DTParentId(lightroomDataSourceId(catalogId, albumId)))
        put(DTEntryType::class.java, DTEntryType(DTEntryType.EntryType.Regular))
        put(DTRevision::class.java, DTRevision(revision_ids.lastOrNull() ?: "undefined"))
        put(DTLastMod::class.java, DTLastMod(updated.timeValue() ?: 100L))
        created.timeValue()?.let { c ->
            put(DTCreatedAt::class.java, DTCreatedAt(c))
        }
        payload.captureDate.timeValue()?.let { c ->
            put(DTTakenAt::class.java, DTTakenAt(c))
        }
        // Replaces the last extension with .jpg, e.g. "IMG_1.CR2" becomes "IMG_1.jpg". A name
        // without a dot keeps its full text, so "photo" becomes "photo.jpg".
        put(DTDisplayName::class.java, DTDisplayName(payload.importSource.fileName.substringBeforeLast(".") + ".jpg"))
        put(DTMimeType::class.java, DTMimeType(DTMimeType.MimeType.Image))
        // Non-positive sizes count as unknown, and the dimension is added only when both width and
        // height are known.
        val width = payload.importSource.originalWidth.takeIf { it > 0 }
        val height = payload.importSource.originalHeight.takeIf { it > 0 }
        if (width != null && height != null) {
            put(DTPixelRotatedDimension::class.java, DTPixelRotatedDimension(DTPixelRotatedDimension.Dimension(width, height)))
        }
    }
}
