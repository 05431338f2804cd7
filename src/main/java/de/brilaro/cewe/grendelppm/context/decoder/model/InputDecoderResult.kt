package de.brilaro.cewe.grendelppm.context.decoder.model

/**
 * The outcome of a decode: its value, or the decoder's error.
 */
sealed class InputDecoderResult<out T> {
    class Success<T>(val value: T) : InputDecoderResult<T>()
    class Failure(val error: InputDecoderException) : InputDecoderResult<Nothing>()

    /**
     * The value, or the error thrown again.
     */
    fun getOrThrow(): T = when (this) {
        is Success -> value
        is Failure -> throw error
    }

    companion object {
        inline fun <T> runCatching(block: () -> T): InputDecoderResult<T> =
            try {
                Success(block())
            } catch (e: InputDecoderException) {
                Failure(e)
            }
    }
}
