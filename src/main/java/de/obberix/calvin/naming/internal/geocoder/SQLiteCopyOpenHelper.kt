/*
 * Makes sure the on-disk database matches the bundled asset before handing out the wrapped
 * helper's database. The first database request checks the file's SQLite header user version
 * against databaseVersion. If the file is missing or the versions differ, a fresh copy is made.
 * The copy is written to a temp file in the cache directory and opened once with no-op callbacks.
 * The caller's PrepackagedDatabaseCallback then runs on it through a SQLDelight driver, and the
 * file is renamed into the database path. Readable and writable requests share this path, and the
 * check runs at most once per successful call.
 */
package de.obberix.calvin.naming.internal.geocoder

import android.content.Context
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.SupportSQLiteOpenHelper.Callback
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import com.squareup.sqldelight.android.AndroidSqliteDriver
import com.squareup.sqldelight.db.SqlDriver
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Opens [delegate] after making sure the database file is a copy of the bundled asset
 * with the expected [databaseVersion].
 */
internal class SQLiteCopyOpenHelper(
        private val context: Context,
        private val copyFromAssetPath: String,
        private val databaseName: String,
        private val databaseVersion: Int,
        private val delegate: SupportSQLiteOpenHelper,
        private val prepackagedDatabaseCallback: PrepackagedDatabaseCallback
) : SupportSQLiteOpenHelper {

    /**
     * Set only after verifyDatabaseFile returns without throwing, so a failed copy or rename is
     * attempted again on the next request.
     */
    private var verified = false

    override fun getWritableDatabase(): SupportSQLiteDatabase {
        // Runs before the delegate is asked for a database, so the delegate only opens the file
        // after any replacement has happened.
        if (!verified) {
            verifyDatabaseFile()
            verified = true
        }
        return delegate.writableDatabase
    }

    private fun verifyDatabaseFile() {
        // Check if the database exists
        val databaseFile = context.getDatabasePath(databaseName)
        if (!databaseFile.exists()) {
            copyDatabaseFile(databaseFile)
            return
        }
        // Check the database version
        val currentVersion = try {
            readVersion(databaseFile)
        } catch (exception: IOException) {
            // Invalid version. Treat like version mismatch.
            Int.MIN_VALUE
        }
        // Any difference, higher or lower, replaces the file: a file at version 3 with
        // databaseVersion 4 is deleted and recopied. If deleteDatabase returns false, the existing
        // file stays and the delegate opens it as is.
        if (currentVersion != databaseVersion) {
            val didDelete = context.deleteDatabase(databaseFile.absolutePath)
            if (didDelete) {
                copyDatabaseFile(databaseFile)
            }
        }
    }

    private fun copyDatabaseFile(destinationFile: File) {
        // deleteOnExit only matters if the temp file is never renamed, for example when the asset
        // copy or the callback throws.
        val intermediateFile = java.io.File.createTempFile("calvin-copy-helper", ".tmp", context.cacheDir)
        intermediateFile.deleteOnExit()
        context.assets.open(copyFromAssetPath).use { input ->
            FileOutputStream(intermediateFile).use { output ->
                input.copyTo(output)
            }
        }
        // The empty onCreate and onUpgrade leave the copied schema and rows untouched, whatever
        // user version the asset carries.
        val openHelper = FrameworkSQLiteOpenHelperFactory().create(SupportSQLiteOpenHelper.Configuration.builder(context).apply {
            name(intermediateFile.absolutePath)
            callback(object : Callback(databaseVersion) {
                override fun onCreate(db: SupportSQLiteDatabase) {}
                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
            })
        }.build())
        // Closing the driver at the end of use ends access to the copy before it is moved.
        AndroidSqliteDriver(openHelper).use { sqlDriver ->
            prepackagedDatabaseCallback.onPrepackagedDatabase(sqlDriver)
        }
        // renameTo reports failure by returning false, so this becomes an IOException that escapes
        // getWritableDatabase and leaves verified false.
        val didRename = intermediateFile.renameTo(destinationFile)
        if (!didRename) {
            throw IOException(
                    "Failed to move intermediate file (${intermediateFile.absolutePath}) to " +
                            "destination (${destinationFile.absolutePath})."
            )
        }
        // Side files are named after the temp path, so they did not move with the rename and are
        // removed here.
        File(intermediateFile.path + "-journal").delete()
        File(intermediateFile.path + "-shm").delete()
        File(intermediateFile.path + "-wal").delete()
    }

    override fun close() {
        delegate.close()
    }

    override fun getDatabaseName(): String? = delegate.databaseName

    override fun setWriteAheadLoggingEnabled(enabled: Boolean) = delegate.setWriteAheadLoggingEnabled(enabled)

    /**
     * Readable requests also go through verification and receive the writable database.
     */
    override fun getReadableDatabase(): SupportSQLiteDatabase = writableDatabase

    @Suppress("SpellCheckingInspection")
    fun interface PrepackagedDatabaseCallback {
        fun onPrepackagedDatabase(driver: SqlDriver)
    }

    companion object {
        // Offset and length of the user version in the SQLite file header
        private const val SQLITE_USER_VERSION_LOCKING_OFFSET = 60L
        private const val SQLITE_USER_VERSION_LENGTH = 4

        @Throws(IOException::class)
        fun readVersion(databaseFile: File): Int =
                FileInputStream(databaseFile).use { input ->
                    input.channel.use { channel ->
                        val buffer = ByteBuffer.allocate(SQLITE_USER_VERSION_LENGTH)
                        // Takes a shared lock on just the four header bytes. If tryLock cannot get
                        // the lock it returns null, and the read goes ahead either way. The lock
                        // is released when the channel closes.
                        channel.tryLock(SQLITE_USER_VERSION_LOCKING_OFFSET, SQLITE_USER_VERSION_LENGTH.toLong(), true)
                        channel.position(SQLITE_USER_VERSION_LOCKING_OFFSET)
                        // A file shorter than 64 bytes gives a short read or -1, which raises an
                        // IOException that verifyDatabaseFile treats as a version mismatch.
                        if (channel.read(buffer) != SQLITE_USER_VERSION_LENGTH) {
                            throw IOException("Can't read user version from SQLite database header.")
                        }
                        // Rewinding lets getInt read from index 0 in ByteBuffer's default
                        // big-endian order, which matches the header: bytes 00 00 00 05 give 5.
                        buffer.rewind()
                        buffer.int
                    }
                }
    }
}
