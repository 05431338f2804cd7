/*
 * Registers photo sources with the shared source manager from a table that maps source ids to
 * setup functions. initSourceManager walks the table in declaration order, optionally limited to a
 * list of ids. It runs a setup only when the manager has no source under that id yet, so a
 * repeated call skips sources already present.
 */
package de.brilaro.cewe.applib.core.utils

import android.content.Context
import de.brilaro.android.core.concurrent.main
import de.brilaro.android.sourcemanager.BaseSource
import de.brilaro.android.sourcemanager.BaseSources.SourceExplorer
import de.brilaro.android.sourcemanager.ISourceManager
import de.brilaro.android.sourcemanager.SourceManager
import de.brilaro.cewe.applib.core.photobucket.SourcePhotoBucket
import de.brilaro.cewe.applib.core.sources.SourceOnlineAssets
import de.brilaro.cewe.applib.core.sources.SourceSmb
import std.datasource.abstractions.dao.DTMimeType
import std.datasource.implementations.VFSUnix

object UtilSourceManagerInit {

    /**
     * Each key is also the id used for the presence check, so it must match the id the added
     * source is registered under, or every call adds that source again.
     */
    private val sourceInitMap: Map<String, (srcManager: ISourceManager, context: Context) -> Unit> = mapOf(
        "SourceExplorer" to { srcManager, _ ->
            val src: BaseSource<VFSUnix> = SourceExplorer()
            src.setFilterMimeType(
                DTMimeType.MimeType.Filter.`is`(
                    DTMimeType.MimeType.VImage
                )
            )
            srcManager.addSource(src)
        },
        "SourceAlbums" to sourceAlbumsInit,
        "SourceCameraRoll" to sourceCameraRollInit,
        "SourceSmb" to { srcManager, _ ->
            val source = SourceSmb()
            source.setFilterMimeType(
                DTMimeType.MimeType.Filter.`is`(
                    DTMimeType.MimeType.Image
                )
            )
            srcManager.addSource(source)
        },
        "SourceSynology" to sourceSynologyInit,
        "SourceIntentContent" to sourceIntentContentInit,
        "SourceMaicEvents" to sourceMaicEventsInit,
        "SourcePhotoBucket" to { srcManager, _ ->
            srcManager.addSource(SourcePhotoBucket())
        },
        "SourceOnlineAssets" to { srcManager, context ->
            srcManager.addSource(SourceOnlineAssets(context))
        }
    )

    /**
     * Initialize all with the given sourceIds - if null, all sources are initialized
     */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun initSourceManager(context: Context, only: List<String>? = null) {
        // Must be called off the main thread, and @Synchronized keeps two concurrent calls from
        // both finding a source missing and adding it twice.
        main.assertNotInMain()
        val srcManager = SourceManager.get()

        sourceInitMap.forEach { (sourceId, sourceInit) ->
            if (only != null && !only.contains(sourceId)) {
                return@forEach
            }

            val availableSource = srcManager.getSourceBySourceId(sourceId)

            if (!availableSource.isPresent) {
                sourceInit(srcManager, context)
            }
        }
    }
}
