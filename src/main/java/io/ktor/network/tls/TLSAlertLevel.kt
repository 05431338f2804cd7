package io.ktor.network.tls

internal enum class TLSAlertLevel(val code: Int) {
    WARNING(1),
    FATAL(2),
    ;

    /**
     * Related common methods for [TLSAlertLevel].
     */
    companion object {
        /**
         * Lookup table for codes 0..255; codes with no level stay null, so byCode rejects them and
         * any code outside that range.
         */
        private val byCode = arrayOfNulls<TLSAlertLevel?>(256).apply {
            for (code in 0 until size) {
                this[code] = values().find { it.code == code }
            }
        }

        /**
         * Returns an alert level by code, or throws [IllegalArgumentException] if the code is invalid.
         */
        fun byCode(code: Int): TLSAlertLevel = byCode.getOrNull(code)
            ?: throw IllegalArgumentException("Invalid TLS record type code: $code")
    }
}
