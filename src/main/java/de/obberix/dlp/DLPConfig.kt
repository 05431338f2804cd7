package de.obberix.dlp

import kotlinx.serialization.Serializable

/**
 * @param apiUrl The URL of the API
 * @param clientId Your client ID
 * @param clientVersion Your client version
 * @param language Your application language
 * @param keyAccount The key account to send the query from
 * @param requestTimeoutMillis Request timeout in milliseconds
 * @param connectTimeoutMillis Connection timeout in milliseconds
 * @param socketTimeoutMillis Socket timeout in milliseconds
 */
@Serializable
class DLPConfig(
    val apiUrl: String,
    val clientId: String? = null,
    val clientVersion: String? = null,
    val language: String? = null,
    val keyAccount: Int? = null,
    val requestTimeoutMillis: Long = 10_000,
    val connectTimeoutMillis: Long = 10_000,
    val socketTimeoutMillis: Long = 10_000
) {
    // Timeouts are not part of equality.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes means a subclass instance is never equal to a plain DLPConfig,
        // which keeps equals symmetric.
        if (javaClass != other?.javaClass) return false

        other as DLPConfig

        if (apiUrl != other.apiUrl) return false
        if (clientId != other.clientId) return false
        if (clientVersion != other.clientVersion) return false
        if (language != other.language) return false
        if (keyAccount != other.keyAccount) return false

        return true
    }

    /**
     * Hashes exactly the fields equals compares; adding a timeout here would give equal configs
     * different hashes.
     */
    override fun hashCode(): Int {
        var result = apiUrl.hashCode()
        result = 31 * result + (clientId?.hashCode() ?: 0)
        result = 31 * result + (clientVersion?.hashCode() ?: 0)
        result = 31 * result + (language?.hashCode() ?: 0)
        // An Int is its own hash, and null maps to 0, so null and 0 collide even though equals
        // tells them apart.
        result = 31 * result + (keyAccount ?: 0)
        return result
    }
}
