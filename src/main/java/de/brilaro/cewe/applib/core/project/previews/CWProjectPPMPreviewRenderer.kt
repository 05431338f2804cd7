/*
 * Renders a preview bitmap of one plane of a group: it merges the shared data source pool with the
 * project's own, scales the plane's bounds so the longer side equals boundingBox, and draws the
 * group in preview mode.
 */
package de.brilaro.cewe.applib.core.project.previews

import android.content.Context

import com.brilaro.wdg.IBitmap

import de.brilaro.android.sourcemanager.SM
import de.brilaro.cewe.grendelppm.PreviewWidget
import de.brilaro.cewe.grendelppm.context.bindings.cache.RenderError
import de.brilaro.cewe.grendelppm.context.decoder.ImageInputDecoder
import de.brilaro.cewe.grendelppm.context.style.RenderMode
import de.brilaro.cewe.grendelppm.util.getPlaneBounds
import de.brilaro.cewe.grendelppm.widget.WidgetGroup
import de.brilaro.cewe.grendelppm.widget.WidgetProject
import de.brilaro.cewe.project.CWProjectPPM
import de.brilaro.cewe.project.CWProjectPPMPreviews
import de.brilaro.cewe.wdyppm.v1.Group
import de.brilaro.cewe.wdyppm.v1.PlaneType
import de.brilaro.cewe.wdyppm.v1.ProjectDocument
import de.brilaro.wdg.android.AndroidBitmap

import std.datasource.DataSourcePool
import std.datasource.VFS

class CWProjectPPMPreviewRenderer(val context: Context) : CWProjectPPMPreviews.PreviewRenderer {
    @Throws(RenderError::class)
    override fun <Type : ProjectDocument> renderPreview(project: CWProjectPPM<Type>, group: Group, plane: PlaneType, boundingBox:Float): IBitmap {
        // The merged pool lets the image decoder resolve both shared and project sources, and the
        // VFS cache is attached to it.
        val dsp = DataSourcePool.merge(SM.getDSP(), project.dsPool).apply { setCache(VFS.getCache()) }
        val bounds = group.getPlaneBounds(plane)

        // the longer side of the plane gets the full bounding box
        val sWidth: Int
        val sHeight: Int
        // Example: 400x200 bounds with boundingBox 300 give 300x150. Square bounds take this
        // branch, and toInt truncates the scaled side.
        if (bounds.width() >= bounds.height()) {
            sHeight = (bounds.height() / bounds.width() * boundingBox).toInt()
            sWidth = boundingBox.toInt()
        } else {
            sHeight = boundingBox.toInt()
            sWidth = (bounds.width() / bounds.height() * boundingBox).toInt()
        }

        // Rendering failures surface as the declared RenderError.
        return AndroidBitmap.wrap(PreviewWidget.renderWidgetBitmapOrThrow(context, width = sWidth, height = sHeight,
            WidgetProject(ImageInputDecoder(dsp),
                RenderMode.preview, WidgetGroup(group, bounds))))
    }

    /**
     * Every project is reported as supported, whatever its document type.
     */
    override fun <Type : ProjectDocument> supported(project: CWProjectPPM<Type>): Boolean {
        return true
    }
}
