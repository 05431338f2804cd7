// Stands in for the maker's decryption of the CalvinNet model asset, which is not to be had (the
// model itself is not here either). Nothing is decoded: the asset bytes are handed on as they are,
// and the stand-in TensorFlow Lite Interpreter does not read them.
package de.obberix.calvin.vision.ai.internal

internal object Crypt {
    fun decrypt(data: ByteArray): ByteArray? = data
}
