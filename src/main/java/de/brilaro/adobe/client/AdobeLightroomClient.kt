package de.brilaro.adobe.client

import de.brilaro.adobe.client.response.Catalog
import de.brilaro.adobe.client.response.Health
import de.brilaro.adobe.client.util.AdobeHttpClient
import de.brilaro.adobe.client.util.BaseEndpoint
import io.ktor.client.request.get
import io.ktor.client.request.url
import java.io.Closeable

/**
 * The Lightroom API for one signed-in user: health, the user's catalog and its endpoint. It owns
 * one HTTP client, so close it when done.
 */
class AdobeLightroomClient(apiKey: String, accessToken: String) :
    BaseEndpoint(AdobeHttpClient(apiKey, accessToken), fullPath(baseUrl, "v2/")), Closeable {

    suspend fun health(): Health = httpClient.get {
        url(fullPath(this@AdobeLightroomClient.basePath, "health"))
    }

    /**
     * The catalog of the signed-in user; its id opens the [CatalogEndpoint].
     */
    suspend fun catalog(): Catalog = httpClient.get {
        url(fullPath(this@AdobeLightroomClient.basePath, "catalog"))
    }

    fun catalogEndpoint(catalogId: String) = CatalogEndpoint(httpClient, basePath, catalogId)

    override fun close() {
        httpClient.close()
    }

    companion object {
        /** The API host; the setting adobe.lightroom.url points it elsewhere. */
        val baseUrl: String
            get() = System.getProperty("adobe.lightroom.url", "https://lr.adobe.io")
    }
}
