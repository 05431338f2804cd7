/*
 * Holds a catalog plus an optional album and asset.
 */
package de.brilaro.adobe.ds.dto

data class LightroomItem(val catalogId: String,val albumId: String?=null,val assetId: String?=null)
