/*
 * Hashes the string's UTF-8 bytes with SHA-256 and returns 64 lowercase hex characters, two for
 * each byte.
 */
package de.obberix.calvin.internal

import java.security.MessageDigest

internal fun String.getSha256(): String {
    val bytes = this.toByteArray()
    val md = MessageDigest.getInstance("SHA-256")
    val digest = md.digest(bytes)
    return digest.fold("", { str, it -> str + "%02x".format(it) })
}
