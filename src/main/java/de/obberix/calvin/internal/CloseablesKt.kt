package de.obberix.calvin.internal

import java.io.Closeable

/**
 * Closes the receiver and returns any thrown Throwable instead of rethrowing it, or null.
 */
internal fun Closeable.closeQuietly() =
    runCatching { close() }.exceptionOrNull()
