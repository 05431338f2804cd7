package de.brilaro.cewe.applib.core.ui.views.photomyne

import android.content.Context
import de.brilaro.android.sourcemanager.BaseSources.SourceAlbums
import de.brilaro.android.sourcemanager.SourceManager
import de.brilaro.cewe.applib.core.R
import de.brilaro.core.log.Log
import std.datasource.DS
import std.datasource.abstractions.dao.DTDisplayName
import std.datasource.abstractions.dao.DTEntryType
import std.datasource.abstractions.dao.DTId
import std.datasource.abstractions.dao.Id

/**
 * Convenience class to interact with the Photomyne integration
 */
object PhotomyneDetector {
    /**
     * Matched as a substring, so any album whose display name contains this text counts, e.g. "My
     * Photomyne Scans 2".
     */
    private const val PHOTOMYNE_IDENTIFIER = "Photomyne Scans"

    /**
     * Checks if Photomyne import should be shown or not, based on the bool resource "photomyne_is_enabled".
     * Returns false if the resource cannot be read.
     */
    @JvmStatic
    fun showPhotomyne(context: Context): Boolean {
        // Any Throwable, such as a missing or unreadable resource, is logged and treated as
        // "disabled".
        try {
            return context.resources.getBoolean(R.bool.photomyne_is_enabled)
        } catch (t: Throwable) {
            Log.e(PhotomyneDetector::class.java, t)
        }

        return false
    }

    /**
     * Returns the id of the first album whose name contains "Photomyne Scans", or null if none is found.
     */
    @JvmStatic
    fun getPhotomyneId(): Id? {
        val sourceAlbums =
            SourceManager.get().getSourceBySourceId("SourceAlbums")

        // Without the albums source there is nothing to search; returning null makes the provider
        // show the ad instead.
        if (!sourceAlbums.isPresent) {
            Log.e(
                PhotomyneDetector::class.java,
                "${SourceAlbums::class.java.name} not found in ${SourceManager::class.java.name}.",
            )
            return null
        }

        // load all available albums
        val res = DS.list(
            sourceAlbums.get().dataSource,
            Id.createEmpty(sourceAlbums.get().dataSource.id),
        )

        if (res.hasErr()) {
            Log.e(PhotomyneDetector::class.java, res.err.asException())
            return null
        }

        // The first matching directory in list order wins; later matches are ignored.
        for (album in res.get()) {
            // check if element is a folder
            if (!album.get(DTEntryType::class.java).isOk) {
                // Entries whose type cannot be read are skipped rather than treated as failures.
                continue
            }

            if (album.get(DTEntryType::class.java).get() != DTEntryType.EntryType.Directory) {
                continue
            }

            // check for name
            if (!album.get(DTDisplayName::class.java).isOk) {
                // Directories without a readable display name cannot match and are skipped.
                continue
            }

            val name = album.get(DTDisplayName::class.java).get()
            if (name.contains(PHOTOMYNE_IDENTIFIER)) {
                return album.get(DTId::class.java).get()
            }
        }

        Log.d(PhotomyneDetector::class.java, "No album named \"$PHOTOMYNE_IDENTIFIER\" found.")
        return null
    }
}
