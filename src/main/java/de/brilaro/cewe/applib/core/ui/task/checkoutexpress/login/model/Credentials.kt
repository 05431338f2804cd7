/*
 * Decrypts text stored as dash separated byte values with DES in ECB mode, by default keyed by a
 * Base64 encoded constant that is decoded on every call.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model

import android.util.Base64
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec

object Credentials {
    private const val decryptPw = "aW10NkJla3g="
    private val decryptionPw: String
        get() = Base64.decode(decryptPw, Base64.NO_WRAP).decodeToString()

    /** Decrypts DES/ECB encrypted data given as dash separated byte values */
    @Suppress("KotlinConstantConditions")
    @JvmStatic
    @JvmOverloads
    fun decrypt(encrypted: String, key: String = decryptionPw): String {
        try {
            // DESKeySpec uses the key's first 8 bytes, and a shorter key raises
            // InvalidKeyException.
            val keySpec = DESKeySpec(key.toByteArray())
            val keyFactory = SecretKeyFactory.getInstance("DES")
            val secretKey = keyFactory.generateSecret(keySpec)
            val cipher = Cipher.getInstance("DES/ECB/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, secretKey)
            // Parts must be unsigned decimals; 200 narrows to byte -56, and a non-number throws
            // NumberFormatException, which the catch does not wrap.
            return cipher.doFinal(
                encrypted.split('-').map { it.toInt().toByte() }.toByteArray()
            ).decodeToString()
        } catch (e: GeneralSecurityException) {
            throw IllegalStateException(e)
        }
    }
}
