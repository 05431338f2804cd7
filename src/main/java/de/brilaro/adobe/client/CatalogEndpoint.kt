package de.brilaro.adobe.client

import de.brilaro.adobe.client.response.Album
import de.brilaro.adobe.client.response.AlbumAssets
import de.brilaro.adobe.client.response.Albums
import de.brilaro.adobe.client.response.Asset
import de.brilaro.adobe.client.response.Assets
import de.brilaro.adobe.client.response.common.RenditionType
import de.brilaro.adobe.client.util.BaseEndpoint
import de.brilaro.adobe.client.util.ResponseWithErrorContentException

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.url

import java.io.InputStream
import java.util.concurrent.TimeoutException

import kotlinx.coroutines.delay

/**
 * Every request path below is resolved under "catalogs/<catalog_id>/" of the API base path.
 */
class CatalogEndpoint(httpClient: HttpClient, apiBasePath: String, val catalog_id: String) :
    BaseEndpoint(httpClient, BaseEndpoint.fullPath(apiBasePath, "catalogs/${catalog_id}/")) {

    /**
     * Get an album in the specified catalog
     * @param id
     * @return [Album]
     */
    suspend fun album(id: String): Album = httpClient.get {
        // The label selects the endpoint's base path, not a member of the request builder this
        // block runs in.
        url(fullPath(this@CatalogEndpoint.basePath, "albums/$id"))
    }

    /**
     * Get the assets in the specified album.
     * @param albumId
     * @param capturedBefore sent as query parameter captured_before
     * @param capturedAfter sent as query parameter captured_after
     * @param orderAfter sent as query parameter order_after
     * @param orderBefore sent as query parameter order_before
     * @param limit set the maximum number of assets returned
     * @param hideStackedAssets whether to hide stacked assets
     * @param subtype filter assets in the album by subtype(s)
     * @param flag filter assets by flag(s) in an album
     * @param embed sent as query parameter embed
     * @param exclude sent as query parameter exclude
     * @param assetIds comma separated list of asset ids
     * @param albumFilters
     * @return [AlbumAssets]
     */
    suspend fun albumAssets(
        albumId: String,
        capturedBefore: String? = null,
        capturedAfter: String? = null,
        orderAfter: String? = null,
        orderBefore: String? = null,
        limit: Int? = null,
        hideStackedAssets: Boolean? = null,
        subtype: String? = null,
        flag: String? = null,
        embed: String? = null,
        exclude: String? = null,
        assetIds: String? = null,
        albumFilters: Boolean? = null
    ): AlbumAssets = httpClient.get {
        url(fullPath(this@CatalogEndpoint.basePath, "albums/$albumId/assets"))
        // Ktor's parameter() skips null values, so only the arguments actually given appear in the
        // query string.
        parameter("captured_before", capturedBefore)
        parameter("captured_after", capturedAfter)
        parameter("order_after", orderAfter)
        parameter("order_before", orderBefore)
        parameter("limit", limit)
        parameter("hide_stacked_assets", hideStackedAssets)
        parameter("subtype", subtype)
        parameter("flag", flag)
        parameter("embed", embed)
        parameter("exclude", exclude)
        parameter("asset_ids", assetIds)
        parameter("album_filters", albumFilters)
    }

    /**
     * Get a list of albums in the specified catalog
     * @param subtype filter albums that match the specified subtype
     * @param nameAfter sent as query parameter name_after
     * @param limit set the maximum number of albums returned
     * @return [Albums]
     */
    suspend fun albums(
        subtype: String? = null,
        nameAfter: String? = null,
        limit: Int? = null
    ): Albums = httpClient.get {
        url(fullPath(this@CatalogEndpoint.basePath, "albums"))
        parameter("subtype", subtype)
        parameter("name_after", nameAfter)
        parameter("limit", limit)
    }

    /**
     * Get an asset in the specified catalog
     * @param assetId
     * @return [Asset]
     */
    suspend fun asset(assetId: String): Asset = httpClient.get {
        url(fullPath(this@CatalogEndpoint.basePath, "assets/$assetId"))
    }


    /**
     * Get a rendition for an asset in the specified catalog
     * @param assetId
     * @param type
     * @return [InputStream]
     */
    suspend fun assetRendition(assetId: String, type: RenditionType): InputStream {
        // The first attempt asks for an existing rendition before triggering any server-side
        // generation.
        try {
            return httpClient.get<InputStream> {
                // The path segment is the enum constant's name, so renaming a RenditionType
                // constant changes the URL.
                url(fullPath(this@CatalogEndpoint.basePath, "assets/$assetId/renditions/${type.name}"))
            }
        } catch (error: ResponseWithErrorContentException) {
            // Only a 404 for a rendition the server can generate leads to a generation request;
            // any other error, or a 404 for any other type, goes straight to the caller.
            val notFoundDoRetry = error.statusCode == 404 && type.isGeneratedByServer
            if (!notFoundDoRetry) {
                throw error
            }
        }
        // Request Rendition Generation
        httpClient.post<Unit> {
            url(fullPath(this@CatalogEndpoint.basePath, "assets/$assetId/renditions"))
            // The header names the rendition to build, using the same enum constant name as the
            // GET path.
            header("X-Generate-Renditions", type.name)
        }
        // Backoff Retry until Limit is reached
        for (retry in 1..19) {
            // Wait before each of the 19 GETs: 0 ms, then 3×10 ms, 3×100 ms, 3×1000 ms, then
            // 9×3000 ms. That is about 30.3 s of waiting in total, so the caller can be suspended
            // for more than half a minute.
            val delayTimeInMs = when (retry) {
                // No Backoff on immediate Retry
                1 -> 0L
                // ~30ms
                in 2..4 -> 10L
                // ~300ms
                in 5..7 -> 100L
                // ~3s
                in 8..10 -> 1000L
                // repeated until limit
                else -> 3000L
            }
            // The delay suspends rather than blocks, so cancelling the coroutine ends the polling
            // here.
            delay(delayTimeInMs)
            try {
                return httpClient.get<InputStream> {
                    url(fullPath(this@CatalogEndpoint.basePath, "assets/$assetId/renditions/${type.name}"))
                }
            } catch (error: ResponseWithErrorContentException) {
                // Every pass here follows a generation request, so any 404 means "not ready yet"
                // whatever the type. Any other error ends polling at once.
                val notFoundDoRetry = error.statusCode == 404
                if (!notFoundDoRetry) {
                    throw error
                }
                // Continue Retry
            }
        }
        // Reached only after all 19 polls returned 404. Generation is requested once and never
        // sent again.
        throw TimeoutException("Timeout - Could not retrieve rendition '${type.name}' for asset: '$assetId'")
    }


    /**
     * Get a list of assets in the specified catalog.
     * @param updatedSince sent as query parameter updated_since
     * @param capturedBefore sent as query parameter captured_before
     * @param capturedAfter sent as query parameter captured_after
     * @param limit set the maximum number of assets returned
     * @param sha256 filter by sha256 hash of file content
     * @param hideStackedAssets whether to hide stacked assets
     * @param subtype filter assets in the catalog by subtype(s)
     * @param assetIds comma separated list of asset ids
     * @param exclude sent as query parameter exclude
     * @param group filter assets in the catalog by group(s)
     * @param name filter assets based on title
     * @param favorite filter assets by favorite state(s)
     * @return [Assets]
     */
    suspend fun assets(
        updatedSince: String? = null,
        capturedBefore: String? = null,
        capturedAfter: String? = null,
        limit: Int? = null,
        sha256: String? = null,
        hideStackedAssets: Boolean? = null,
        subtype: String? = null,
        assetIds: String? = null,
        exclude: String? = null,
        group: String? = null,
        name: String? = null,
        favorite: String? = null
    ): Assets = httpClient.get {
        url(fullPath(this@CatalogEndpoint.basePath, "assets"))
        parameter("updated_since", updatedSince)
        parameter("captured_before", capturedBefore)
        parameter("captured_after", capturedAfter)
        parameter("limit", limit)
        parameter("sha256", sha256)
        parameter("hide_stacked_assets", hideStackedAssets)
        parameter("subtype", subtype)
        parameter("asset_ids", assetIds)
        parameter("exclude", exclude)
        parameter("group", group)
        parameter("name", name)
        parameter("favorite", favorite)
    }

}
