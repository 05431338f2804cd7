/*
 * Returns the numeric last segment of a two-segment "andr" Id whose first segment is "drawable" in
 * any case, otherwise null.
 */
package de.brilaro.cewe.applib.core.utils

import std.datasource.abstractions.dao.Id

fun Id.resourceId(): Int? {
    if (dataSourceId != "andr" || segmentCount != 2) {
        return null
    }

    if ("drawable" != getSegment(0).lowercase()) {
        return null
    }

    return lastSegment.toIntOrNull()
}
