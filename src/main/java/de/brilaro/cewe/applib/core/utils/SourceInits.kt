/*
 * Each value is a setup function that takes a source manager and a context, builds one photo
 * source and registers it through addSource, so each source can be set up on its own.
 */
package de.brilaro.cewe.applib.core.utils

import android.content.Context
import de.brilaro.android.sourcemanager.BaseSources
import de.brilaro.android.sourcemanager.ISourceManager
import de.brilaro.cewe.applib.core.maic.service.datasource.SourceMaicEvents
import de.brilaro.cewe.applib.core.sources.SourceIntentContent
import de.brilaro.cewe.applib.core.sources.SourceSynology
import std.datasource.abstractions.dao.DTMimeType

// The photo sources UtilSourceManagerInit sets up, each added to the source manager.

private val images = DTMimeType.MimeType.Filter.`is`(DTMimeType.MimeType.Image)

/**
 * The shared image-only filter is set before the source is handed to the manager.
 */
val sourceAlbumsInit: (ISourceManager, Context) -> Unit = { srcManager, context ->
    val source = BaseSources.SourceAlbums(context)
    source.setFilterMimeType(images)
    srcManager.addSource(source)
}

val sourceCameraRollInit: (ISourceManager, Context) -> Unit = { srcManager, context ->
    val source = BaseSources.SourceCameraRoll(context)
    source.setFilterMimeType(images)
    srcManager.addSource(source)
}

/**
 * The context goes unused here because SourceSynology is built without one.
 */
val sourceSynologyInit: (ISourceManager, Context) -> Unit = { srcManager, _ ->
    val source = SourceSynology()
    source.setFilterMimeType(images)
    srcManager.addSource(source)
}

/**
 * Unlike the three setups above, this one and the MAIC events setup add their source without the
 * image filter.
 */
val sourceIntentContentInit: (ISourceManager, Context) -> Unit = { srcManager, context ->
    srcManager.addSource(SourceIntentContent(context))
}

val sourceMaicEventsInit: (ISourceManager, Context) -> Unit = { srcManager, context ->
    srcManager.addSource(SourceMaicEvents(context))
}
