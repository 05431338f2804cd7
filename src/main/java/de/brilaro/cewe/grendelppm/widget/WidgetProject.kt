package de.brilaro.cewe.grendelppm.widget

import android.graphics.RectF
import de.brilaro.cewe.grendelppm.context.BuildContext
import de.brilaro.cewe.grendelppm.context.BuildContextProject
import de.brilaro.cewe.grendelppm.context.decoder.InputDecoder
import de.brilaro.cewe.grendelppm.context.style.RenderMode
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateAutoRebuild
import de.brilaro.grendel.xml.Container

/**
 * Base widget to pack an entire Project within a combined mode, mode binding and input decoding.
 *
 * @param imageInputDecoder controls the effective [InputDecoder] of the given mode
 * @param mode controls the effective [RenderMode] of this mode
 * @param widget the actual rendered content
 */
class WidgetProject(
    private val imageInputDecoder: InputDecoder,
    mode: RenderMode,
    widget: WidgetWithBounds
) :
    WidgetWithBounds {

    private val autoRebuild = WidgetStateAutoRebuild()

    /**
     * The accessors share the instance lock with addModes and removeModes, so each read-copy-write
     * of mode runs as one step.
     */
    @get:Synchronized
    @set:Synchronized
    var mode by autoRebuild.observable(mode)

    @get:Synchronized
    @set:Synchronized
    var widget by autoRebuild.observable(widget)

    /**
     * This is read on every access, so it follows whatever widget currently holds.
     */
    override val bounds: RectF
        get() = widget.bounds

    override fun build(buildContext: BuildContext, container: Container): Boolean {
        autoRebuild.build(buildContext)
        val scopedBuildContext =
            BuildContextProject(
                buildContext,
                mode = mode,
                imageBitmapDecoder = imageInputDecoder,
            )
        return widget.build(scopedBuildContext, container)
    }

    @Synchronized
    fun addModes(modes: List<Int>) {
        // distinct keeps each mode once, e.g. [1, 2] plus [2, 3] gives [1, 2, 3].
        mode = mode.copy(modes = (mode.modes + modes).distinct())
    }

    @Synchronized
    fun removeModes(modes: List<Int>) {
        // minus drops every occurrence of each listed mode, e.g. [1, 2, 2, 3] minus [2] gives [1,
        // 3]. Unknown modes are ignored.
        mode = mode.copy(modes = (mode.modes - modes).distinct())
    }
}
