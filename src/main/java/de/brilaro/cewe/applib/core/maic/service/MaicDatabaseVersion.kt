/*
 * Clears cached evaluation and geocoder database files when the stored schema number is below
 * dbVersion. migrate reads the last applied number from private shared preferences. When it is
 * lower, migrate calls delete for each path in files and then commits the new number, so the wipe
 * runs once per version bump. delete resolves each relative path against the app's data directory
 * and ignores files that are absent.
 */
package de.brilaro.cewe.applib.core.maic.service

import android.content.Context
import java.io.File

class MaicDatabaseVersion {

    companion object {

        /**
         * Raising this number makes the next migrate call delete every listed file once; an
         * install with no stored value counts as version 0.
         */
        const val dbVersion = 14

        /**
         * Paths are relative to the app data directory; each database and its -journal file appear
         * under both databases and no_backup.
         */
        val files = listOf(
            "databases/MediaEvaluatorCache.sqlite",
            "databases/ReverseGeocoderCache.sqlite",

            "databases/MediaEvaluatorCache.sqlite-journal",
            "databases/ReverseGeocoderCache.sqlite-journal",

            "databases/world_international_2.sqlite3",
            "databases/world_international_2.sqlite3-journal",


            "no_backup/MediaEvaluatorCache.sqlite",
            "no_backup/ReverseGeocoderCache.sqlite",

            "no_backup/MediaEvaluatorCache.sqlite-journal",
            "no_backup/ReverseGeocoderCache.sqlite-journal",

            "no_backup/world_international_2.sqlite3",
            "no_backup/world_international_2.sqlite3-journal",

            )

        @JvmStatic
        fun migrate(context: Context): Boolean {
            val sp = context.getSharedPreferences("MaicDatabaseVersion", Context.MODE_PRIVATE)
            val current = sp.getInt("MaicDatabaseVersion", 0)

            // Example: stored 13 and dbVersion 14, so the files are deleted and 14 is written; a
            // second call then finds 14 and returns false.
            if (current < dbVersion) {
                files.forEach { file -> delete(context, file) }
                // commit writes synchronously, so the new number is stored before true is
                // returned.
                sp.edit().putInt("MaicDatabaseVersion", dbVersion).commit()
                return true
            }
            return false
        }

        fun delete(context: Context, file: String) {
            try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                val dataDirPath: String =
                    packageInfo.applicationInfo!!.dataDir
                val separator = File.separator
                // Adds a separator only when it is missing, e.g. /data/x becomes /data/x/ before
                // the relative path is appended.
                val realDataDirPath: String = if (dataDirPath.endsWith(separator)) {
                    dataDirPath
                } else {
                    dataDirPath + separator
                }
                val dbPath = realDataDirPath + file
                val f = File(dbPath)
                if (f.exists()) {
                    f.delete()
                }
            } catch (throwable: Throwable) {
                // Any failure, including the package lookup, is printed and swallowed, so migrate
                // still records the new version.
                throwable.printStackTrace()
            }
        }
    }
}
