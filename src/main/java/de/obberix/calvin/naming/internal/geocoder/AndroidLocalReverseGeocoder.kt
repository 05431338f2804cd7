/*
 * Creates an Android reverse geocoder that reads from a world database packaged with the app. The
 * SQLDelight driver it passes to LocalReverseGeocoder sits on an open helper that copies the asset
 * into a file in noBackupFilesDir. After the copy, it builds the indices through WorldDao. The
 * schema and data come only from the copied file, because the wrapped helper's callbacks do
 * nothing.
 */
package de.obberix.calvin.naming.internal.geocoder

import android.content.Context
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import com.squareup.sqldelight.android.AndroidSqliteDriver
import com.squareup.sqldelight.db.SqlDriver
import de.obberix.calvin.naming.geocoder.ReverseGeocoderLanguage
import java.io.File

internal class AndroidLocalReverseGeocoder(context: Context, language: ReverseGeocoderLanguage) : LocalReverseGeocoder(
    createSqlDriver(context),
    language
) {
    companion object {
        /**
         * The version 2 here matches the databaseVersion given to the copy helper. Both hooks are
         * empty, so an empty or outdated file never gets tables from this callback.
         */
        private val EMPTY_CALLBACK = object : SupportSQLiteOpenHelper.Callback(2) {
            override fun onCreate(db: SupportSQLiteDatabase) { }
            override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) { }
        }

        /**
         * Calls are serialized on the companion object, so geocoders constructed at the same time
         * build their helpers one after another.
         */
        @Synchronized
        private fun createSqlDriver(context: Context): SqlDriver {
            // An absolute path as the name makes the helper open this exact file, not one in the
            // default databases directory.
            val databaseName = getDatabaseFile(context).absolutePath
            var configuration = SupportSQLiteOpenHelper.Configuration.builder(context)
            configuration.name(databaseName)
            configuration.callback(EMPTY_CALLBACK)

            val defaultHelperFactory = FrameworkSQLiteOpenHelperFactory()
            // Copies the bundled database on first use and builds its indices afterwards
            val prepopulatedHelper = SQLiteCopyOpenHelper(
                context = context,
                copyFromAssetPath = "world_international.sqlite",
                databaseName = databaseName,
                databaseVersion = 2,
                delegate = defaultHelperFactory.create(configuration.build()),
                prepackagedDatabaseCallback = { db ->
                    WorldDao.createIndices(db)
                }
            )
            // The driver is built from the helper without a schema, so SQLDelight creates no
            // tables here and relies on the copied file.
            return AndroidSqliteDriver(prepopulatedHelper)
        }

        private fun getDatabaseFile(context: Context): File {
            // The same subdirectory also holds the remote geocoder's cache file.
            return File(context.noBackupFilesDir, "de.obberix.calvin.Calvin/world_international.sqlite")
        }
    }
}
