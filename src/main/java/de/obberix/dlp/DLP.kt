package de.obberix.dlp

import de.obberix.dlp.model.Design
import de.obberix.dlp.model.DesignCategory
import de.obberix.dlp.model.FontFamily
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.features.ClientRequestException
import io.ktor.client.features.ResponseException
import io.ktor.client.features.ServerResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readText
import io.ktor.http.encodeURLPath
import io.ktor.http.isSuccess
import java.io.Closeable
import java.io.OutputStream
import kotlinx.coroutines.runBlocking

/**
 * Client of the design and font portal: design categories and designs per product, fonts, and their
 * downloads. Every call blocks until the portal answered; a response outside 2xx throws.
 */
class DLP(val config: DLPConfig) : Closeable {
    private val client: HttpClient by lazy { HttpClient(CIO, DLPHttpClientConfigurer(this)) }

    class DesignCategoriesRequest(val productOrderTxt: String)

    class DesignsRequest(val productOrderTxt: String, val categoryId: Int)

    class DesignRequest(val designElementId: Int)

    class DesignDownloadRequest(val designElementId: Int)

    class FontFamilyRequest(val family: String)

    class FontFamilyDownloadRequest(val family: String)

    class DesignPreviewUrl(val design: Design, val previewSize: Int, val previewIndex: Int = 0, val previewOrientation: String? = null)

    fun designCategories(request: DesignCategoriesRequest): List<DesignCategory> = runBlocking {
        client.get<List<DesignCategory>>(url("categories")) {
            common()
            parameter("productOrderTxt", request.productOrderTxt)
        }
    }

    fun designs(request: DesignsRequest): List<Design> = runBlocking {
        client.get<List<Design>>(url("categories/${request.categoryId}/designs")) {
            common()
            parameter("productOrderTxt", request.productOrderTxt)
        }
    }

    fun design(request: DesignRequest): Design = runBlocking {
        client.get<Design>(url("designs/${request.designElementId}")) { common() }
    }

    /** Writes the design's package to [stream]. */
    fun design(request: DesignDownloadRequest, stream: OutputStream) {
        stream.write(runBlocking { client.get<ByteArray>(url("designs/${request.designElementId}/download")) { common() } })
    }

    fun fontFamilies(): List<FontFamily> = runBlocking {
        client.get<List<FontFamily>>(url("fonts")) { common() }
    }

    fun fontFamily(request: FontFamilyRequest): FontFamily = runBlocking {
        client.get<FontFamily>(url("fonts/${request.family.encodeURLPath()}")) { common() }
    }

    /** Writes the font family's files (a zip) to [stream]. */
    fun fontFamily(request: FontFamilyDownloadRequest, stream: OutputStream) {
        stream.write(runBlocking { client.get<ByteArray>(url("fonts/${request.family.encodeURLPath()}/download")) { common() } })
    }

    /** The address of a preview image of the design, [DesignPreviewUrl.previewSize] pixels on its long side. */
    fun designPreviewUrl(request: DesignPreviewUrl): String =
        url("designs/${request.design.designElementId}/previews/${request.previewIndex}") + "?size=${request.previewSize}" +
            (request.previewOrientation?.let { "&orientation=$it" } ?: "")

    override fun close() {
        client.close()
    }

    private fun url(path: String) = config.apiUrl.trimEnd('/') + "/" + path

    /** Who asks: the client, its version, language and key account, where configured. */
    private fun HttpRequestBuilder.common() {
        config.clientId?.let { parameter("clientId", it) }
        config.clientVersion?.let { parameter("clientVersion", it) }
        config.language?.let { parameter("language", it) }
        config.keyAccount?.let { parameter("keyAccount", it) }
    }

    companion object {
        /** Fails a response outside 2xx: 4xx and 5xx with Ktor's client and server errors. */
        suspend fun responseValidator(response: HttpResponse) {
            if (response.status.isSuccess()) return
            val text = response.readText()
            throw when (response.status.value) {
                in 400..499 -> ClientRequestException(response, text)
                in 500..599 -> ServerResponseException(response, text)
                else -> ResponseException(response, text)
            }
        }
    }
}
