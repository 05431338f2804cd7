/*
 * Gives the library one Closeable entry point: the vision data store and event naming are built
 * once per instance and released by close, while the clusterer, vision evaluator and smart
 * selection are built anew on each property read.
 */
package de.obberix.calvin

import android.content.Context
import de.obberix.calvin.clustering.EventClusterer
import de.obberix.calvin.internal.AndroidVisionDataStoreImpl
import de.obberix.calvin.internal.LegacyDatabaseMigration
import de.obberix.calvin.internal.closeQuietly
import de.obberix.calvin.naming.EventNaming
import de.obberix.calvin.naming.create
import de.obberix.calvin.naming.geocoder.ReverseGeocoderLanguage
import de.obberix.calvin.selection.SmartSelection
import java.io.Closeable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Don't forget to call [close] if you are done to avoid leaks! Calvin uses an internal database to store the vision
 * data (tagging photos with flowers, humans, ...)
 */
public class Calvin @JvmOverloads constructor(
    private val context: Context,
    language: ReverseGeocoderLanguage,
    ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : Closeable {

    public val visionDataStore: VisionDataStore = AndroidVisionDataStoreImpl(context)

    public val eventNaming: EventNaming = EventNaming.create(
        context = context,
        language = language,
    )

    init {
        // Property initializers run first, in declaration order, so the migration starts only
        // after both services above exist.
        LegacyDatabaseMigration(context).run()
    }

    override fun close() {
        eventNaming.closeQuietly()
        visionDataStore.closeQuietly()
    }

    public val eventClusterer: EventClusterer
        get() = EventClusterer()

    /**
     * Each read creates a new Closeable evaluator that close here does not release, so the caller
     * must close it.
     */
    public val visionEvaluator: VisionEvaluator
        get() = VisionEvaluator.create(context)

    public val smartSelection: SmartSelection
        get() = SmartSelection()
}
