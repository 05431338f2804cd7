/*
 * Stores and loads Android bitmaps in a DataSource, each addressed by a uri string. Every method
 * turns the uri into an Id through getId, then calls a DS or UtilBitmap operation on that Id's
 * path.
 */
package de.brilaro.cewe.applib.core.utils.renderExecutor

import android.graphics.Bitmap

import com.brilaro.wdg.IGraphics
import com.brilaro.wdg.Scale
import com.brilaro.wdg.UtilBitmap

import de.brilaro.wdg.android.AndroidBitmap
import de.brilaro.wdg.android.AndroidGraphics

import std.datasource.DS
import std.datasource.DataSource
import std.datasource.abstractions.dao.Id

class BitmapStorage(val storage: DataSource) {
    private fun getId(uri: String): Id {
        return Id.create(storage, uri)
    }

    fun exists(uri: String): Boolean {
        return DS.exists(storage, getId(uri).toPath()).get()
    }

    fun read(uri: String): Bitmap {
        // Decodes without scaling, then unwraps the AndroidBitmap to get the platform Bitmap; the
        // !! throws if decoding yields null.
        return (UtilBitmap.decodeBitmap(AndroidGraphics.getInstance(), storage, getId(uri), Scale.none()).get()!! as AndroidBitmap).unwrap()
    }

    fun write(uri: String, bitmap: Bitmap) {
        // Encodes as PNG with a quality argument of 85.
        UtilBitmap.encodeBitmap(AndroidBitmap.wrap(bitmap), storage, getId(uri).toPath(), IGraphics.IImageFormat.PNG, 85).get()
    }

    fun remove(uri: String) {
        DS.delete(storage, getId(uri).toPath())
    }
}
