/*
 * Keeps a resource id and a decoder for a production background image that is center-cropped to
 * the aspect ratio of a plane rectangle. On each build, the id becomes the background's JSON,
 * which is reused from a one-entry cache while the background stays equal. The plane rect is then
 * built, and its width/height ratio is compared with the stored revision. The BitmapInputDecoder
 * is only replaced when that ratio changes or no decoder exists yet.
 */
package de.brilaro.cewe.grendelppm.widget.state

import de.brilaro.cewe.grendelppm.context.BuildContext
import de.brilaro.cewe.grendelppm.context.decoder.BitmapInputDecoder
import de.brilaro.cewe.grendelppm.context.decoder.ImageInputDecoder
import de.brilaro.cewe.grendelppm.context.decoder.InputDecoder
import de.brilaro.cewe.grendelppm.context.scope.BuildScopeProject
import de.brilaro.cewe.grendelppm.util.SingleEntryCache
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground

import std.datasource.abstractions.dao.Id

class WidgetStateResourceBackgroundImageInPlane(
    private val areaProductionBackground: AreaProductionBackground,
    private val planeRect: WidgetStateRect
) : WidgetStateResource {

    override lateinit var decoder: InputDecoder
    override var id: String? = null
    override var revision: Double = 0.0

    /**
     * Stores the last background paired with its JSON, so an unchanged background is not
     * serialized again.
     */
    private val idCache = SingleEntryCache<Id?, String?>()

    override fun build(buildContext: BuildContext) {
        val background = areaProductionBackground.background
        val entry = idCache.entry
        id = if (entry != null && entry.first == background) entry.second
            else background?.toJson()
                .also { idCache.entry = (background to it) }

        // The plane must be built first, because width and height are read from it straight
        // afterwards.
        planeRect.build(buildContext)
        // For example, a 300 by 200 plane gives a ratio of 1.5, which is also stored as the
        // revision.
        val cropX = planeRect.width.toDouble() / planeRect.height.toDouble()
        if (!this::decoder.isInitialized || cropX != revision) {
            revision = cropX
            // Nearest enclosing project scope
            var context: BuildContext? = buildContext
            var scope: BuildScopeProject? = null
            while (context != null) {
                if (context is BuildScopeProject) {
                    scope = context
                    break
                }
                context = context.parent
            }
            // Throws if no ancestor is a BuildScopeProject, and the cast throws if the project's
            // decoder is not an ImageInputDecoder.
            val imageDecoder = requireNotNull(scope).imageDecoder as ImageInputDecoder
            decoder = BitmapInputDecoder(
                imageDecoder.dsp,
                imageDecoder.verifyInput,
                BitmapInputDecoder.BitmapCropCenter(cropX)
            )
        }
    }

}
