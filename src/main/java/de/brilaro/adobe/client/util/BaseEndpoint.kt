package de.brilaro.adobe.client.util

import io.ktor.client.HttpClient

/**
 * Base class for endpoints sharing an HTTP client and a base path.
 */
open class BaseEndpoint(val httpClient: HttpClient, val basePath: String) {

    companion object {
        /**
         * Exactly one slash joins the parts, e.g. "api/" and "/v1" give "api/v1".
         */
        fun fullPath(basePath: String, subPath: String) =
            basePath.trimEnd('/') + "/" + subPath.trimStart('/')
    }
}
