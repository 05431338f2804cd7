/*
 * Maps Lightroom catalog, album and asset references to datasource Ids and back, storing an absent
 * album or asset as an empty segment that reads back as null.
 */
package de.brilaro.adobe.ds.dto

import std.datasource.abstractions.dao.Id

fun lightroomDataSourceId(catalogId: String? = null, albumId: String? =null, assetId: String? = null): Id{
    // With neither album nor asset, the Id has no segments, so the lightroom getter returns null
    // for it; otherwise catalogId is required.
    if (albumId==null && assetId==null){
        return Id.create("adobe_lightroom")
    }
    return Id.create("adobe_lightroom",requireNotNull(catalogId) ,albumId.orEmpty(), assetId.orEmpty())
}


val Id.lightroom: LightroomItem?
    get() {
        if (dataSourceId != "adobe_lightroom"|| segmentCount != 3){
            return null
        }
        return LightroomItem(getSegment(0),getSegment(1).takeIf { it.isNotEmpty() },getSegment(2).takeIf { it.isNotEmpty() })
    }
