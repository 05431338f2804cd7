/*
 * Backs the vision data store with an Android SQLite driver and lets callers release that driver
 * through Closeable.
 */
package de.obberix.calvin.internal

import android.content.Context
import com.squareup.sqldelight.android.AndroidSqliteDriver
import com.squareup.sqldelight.db.SqlDriver
import java.io.Closeable
import java.io.File

public class AndroidVisionDataStoreImpl(
    context: Context,
    private val sqlDriver: SqlDriver = createSqlDriver(context)
) : VisionDataStoreImpl(sqlDriver), Closeable {

    /**
     * Any exception thrown while closing the driver is swallowed.
     */
    override fun close() {
        sqlDriver.closeQuietly()
    }

    private companion object {
        private val Context.databaseFile
            get() = File(noBackupFilesDir, "de.obberix.calvin.Calvin/Vision.sqlite")

        /**
         * The default driver opens a database file inside the app's no-backup files directory and
         * uses the schema to create the tables when the file is new.
         */
        private fun createSqlDriver(context: Context): SqlDriver {
            return AndroidSqliteDriver(
                schema = VisionDatabase.Schema,
                context = context,
                name = context.databaseFile.absolutePath
            )
        }
    }
}
