/*
 * Resolves the current data source id of an image to its JSON form and selects the image decoder
 * of the nearest project scope. build calls the provider each time. It reuses the cached JSON when
 * the id equals the last one, and otherwise converts and caches the new id. A null id leaves id
 * null. The decoder is still taken from the context chain.
 */
package de.brilaro.cewe.grendelppm.widget.state

import de.brilaro.cewe.grendelppm.context.BuildContext
import de.brilaro.cewe.grendelppm.context.decoder.InputDecoder
import de.brilaro.cewe.grendelppm.context.scope.BuildScopeProject
import de.brilaro.cewe.grendelppm.util.SingleEntryCache

import std.datasource.abstractions.dao.Id

class WidgetStateResourceImage(private val dsIdProvider: () -> Id?) : WidgetStateResource {
    private val idCache = SingleEntryCache<Id?, String?>()

    override var id: String? = null

    override lateinit var decoder: InputDecoder

    override fun build(buildContext: BuildContext) {
        val dsId = dsIdProvider.invoke()
        val entry = idCache.entry
        // The single cache entry stores the last id and its JSON, so toJson runs only when the id
        // changes.
        id = if (entry != null && entry.first == dsId) {
            entry.second
        } else {
            val json = dsId?.toJson()
            idCache.entry = dsId to json
            json
        }

        // walk up the context chain to the nearest project scope
        var context: BuildContext? = buildContext
        var scope: BuildScopeProject? = null
        while (context != null) {
            if (context is BuildScopeProject) {
                scope = context
                break
            }
            context = context.parent
        }
        // Throws IllegalArgumentException when no BuildScopeProject is in the chain; the decoder
        // is set even when id is null.
        decoder = requireNotNull(scope).imageDecoder
    }
}
