/*
 * Describes paged Lightroom listings of albums, assets and one album's assets: each implementation
 * loads a first page from the catalog endpoint, follows each page's next link relative to the
 * page's base, and turns each resource into a DTO carrying the catalog id. getDtoIterator hands a
 * paging object to its dtoIterator.
 */
package de.brilaro.adobe.ds.dto

import de.brilaro.adobe.client.CatalogEndpoint
import de.brilaro.adobe.client.response.Album
import de.brilaro.adobe.client.response.AlbumAsset
import de.brilaro.adobe.client.response.AlbumAssets
import de.brilaro.adobe.client.response.Albums
import de.brilaro.adobe.client.response.Asset
import de.brilaro.adobe.client.response.Assets
import de.brilaro.adobe.client.util.BaseEndpoint
import io.ktor.client.request.get
import std.datasource.DTO
import std.datasource.Iterator

/**
 * Pages of resources fetched one after the other; each resource becomes a DTO.
 */
interface PagingDto<ResourceType, PageType : Collection<ResourceType>> {
    suspend fun initialPage(): PageType
    /**
     * Returns null for a null page or when the page has no next link.
     */
    suspend fun nextPage(page: PageType?): PageType?
    fun hasNextPage(page: PageType): Boolean
    fun getResourceDTO(resource: ResourceType): DTO
}

fun <ResourceType, PageType : Collection<ResourceType>> getDtoIterator(paging: PagingDto<ResourceType, PageType>): Iterator<DTO> =
    paging.dtoIterator

// The next link of a page is relative to the page's base.
private suspend inline fun <reified P> CatalogEndpoint.follow(base: String, next: String?): P? =
    next?.let { httpClient.get<P>(BaseEndpoint.fullPath(base, it)) }

class PagingDtoAlbums(private val catalog: CatalogEndpoint) : PagingDto<Album, Albums> {
    override suspend fun initialPage(): Albums = catalog.albums()
    override suspend fun nextPage(page: Albums?): Albums? = page?.let { catalog.follow(it.base, it.getNext()) }
    /**
     * A page has a successor exactly when its next link is non-null, matching when nextPage
     * returns a page.
     */
    override fun hasNextPage(page: Albums): Boolean = page.getNext() != null
    override fun getResourceDTO(resource: Album): DTO = resource.toDto(catalog.catalog_id)
}

class PagingDtoAssets(private val catalog: CatalogEndpoint) : PagingDto<Asset, Assets> {
    override suspend fun initialPage(): Assets = catalog.assets()
    override suspend fun nextPage(page: Assets?): Assets? = page?.let { catalog.follow(it.base, it.getNext()) }
    override fun hasNextPage(page: Assets): Boolean = page.getNext() != null
    override fun getResourceDTO(resource: Asset): DTO = resource.toDto(catalog.catalog_id)
}

/**
 * The assets of one album, embedded in the album's entries.
 */
class PagingDtoAlbumAssets(private val catalog: CatalogEndpoint, private val albumId: String) : PagingDto<AlbumAsset, AlbumAssets> {
    /**
     * Asks the server to embed each entry's asset, which getResourceDTO then reads.
     */
    override suspend fun initialPage(): AlbumAssets = catalog.albumAssets(albumId, embed = "asset")
    override suspend fun nextPage(page: AlbumAssets?): AlbumAssets? = page?.let { catalog.follow(it.base, it.getNext()) }
    override fun hasNextPage(page: AlbumAssets): Boolean = page.getNext() != null
    /**
     * The DTO records the album id as well as the catalog id.
     */
    override fun getResourceDTO(resource: AlbumAsset): DTO = resource.asset.toDto(catalog.catalog_id, albumId)
}
