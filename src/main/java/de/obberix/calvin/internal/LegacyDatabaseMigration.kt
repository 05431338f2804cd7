/*
 * Deletes an older database directory from the no-backup files directory. A false result or a
 * RuntimeException from the deletion is ignored, so run never reports a failure.
 */
package de.obberix.calvin.internal

import android.content.Context
import java.io.File

internal class LegacyDatabaseMigration(context: Context) {
    private val legacyDatabaseDirectory = File(context.noBackupFilesDir, "de.obberix.maic.Calvin")
    fun run() {
        try {
            legacyDatabaseDirectory.deleteRecursively()
        } catch (e: RuntimeException) {
            // Failures while deleting are ignored
        }
    }
}
