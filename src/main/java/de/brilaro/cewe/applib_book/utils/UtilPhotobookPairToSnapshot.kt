/*
 * Rebuilds a snapshot from a snapshot and JSON pair, keeping id, name, message and kind but taking
 * the timestamp from the JSON.
 */
package de.brilaro.cewe.applib_book.utils

import org.json.JSONObject
import std.datasource.abstractions.dao.Snapshot

internal object UtilPhotobookPairToSnapshot : Function1<Pair<Snapshot, JSONObject>, Snapshot> {
    override fun invoke(it: Pair<Snapshot, JSONObject>): Snapshot {
        // The JSON "time" value is read as a string and must parse as a Long.
        return it.let { (first, second) ->
            Snapshot.create(
                first.id,
                first.name,
                first.message,
                second.optString("time").toLong(),
                first.kind)
        }
    }
}
