/*
 * Creates an Android remote reverse geocoder. It passes RemoteReverseGeocoder a SQLDelight driver
 * over a local cache database, together with the language and the Nominatim service.
 */
package de.obberix.calvin.naming.internal.geocoder

import android.content.Context
import com.squareup.sqldelight.android.AndroidSqliteDriver
import com.squareup.sqldelight.db.SqlDriver
import de.obberix.calvin.naming.geocoder.ReverseGeocoderLanguage
import java.io.File

internal class AndroidRemoteReverseGeocoder(context: Context, language: ReverseGeocoderLanguage, nominatimService: NominatimService) : RemoteReverseGeocoder(
    createSqlDriver(context),
    language,
    nominatimService
) {
    companion object {
        private fun getDatabaseFile(context: Context): File {
            return File(context.noBackupFilesDir, "de.obberix.calvin.Calvin/ReverseGeocoderCache.sqlite")
        }

        private fun createSqlDriver(context: Context): SqlDriver {
            // Unlike the local variant, this driver gets ReverseGeocoderCache.Schema, so
            // SQLDelight creates the cache tables when the file is new.
            return AndroidSqliteDriver(
                schema = ReverseGeocoderCache.Schema,
                context = context,
                name = getDatabaseFile(context).absolutePath
            )
        }
    }
}
