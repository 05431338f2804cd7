/*
 * Shows and hides the project's slipcase overlay through a bottom-bar button by adding or removing
 * the overlay render modes on the engine. Taps go through a 500 ms debounce to
 * toggleSlipcaseOverlay, which flips mOverlayVisible, refreshes the button's icon and label, then
 * updates the engine. The flag starts false and outlives unbind, so activate restores the matching
 * label.
 */
package de.brilaro.cewe.applib.core.ui.task.editor_new.features

import android.content.Context
import android.view.View
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.ui.task.editor_new.EditorEngine
import de.brilaro.cewe.applib.core.ui.views.editor.EditorBottombar
import de.brilaro.cewe.applib.core.ui.views.editor.ImageButtonWithText
import de.brilaro.cewe.applib.core.utils.DebounceLock
import de.brilaro.cewe.grendelppm.context.style.RenderMode

class EditorFeatureOverlayToggle : IEditorFeature {

    private val debounceLock = DebounceLock()
    var mButton: ImageButtonWithText? = null
    private var mOverlayVisible: Boolean = false
    lateinit var mEngine: EditorEngine

    override fun init(editingEngine: EditorEngine, context: Context) {
        mEngine = editingEngine
    }

    override fun bind(layout: View) {
        mButton = layout.findViewById<EditorBottombar>(R.id.case_editor_bottom_bar)
            .getButton(EditorBottombar.ButtonShorthand.SHOWHIDE)

        mButton?.setOnClickListener {
            debounceLock.tryDebounced(500) {
                toggleSlipcaseOverlay()
            }
        }

        
    }

    override fun unbind() {
        mButton = null
    }

    /**
     * The button is shown only when the project model's mask area names an overlay; with no model,
     * mask area or overlay it becomes INVISIBLE and keeps its layout space.
     */
    override fun activate() {
        mButton?.let { button ->
            val overlayID = mEngine.mProjectModel?.maskArea?.overlay
            if (overlayID != null) {
                button.visibility = View.VISIBLE
                updateSlipcaseButton()
            } else {
                button.visibility = View.INVISIBLE
            }
        }


    }

    /**
     * Only hides the button; render modes already added stay on the engine.
     */
    override fun deactivate() {
        mButton?.visibility = View.INVISIBLE
    }

    override fun requiredViews() = listOf(R.id.case_editor_bottom_bar)

    private fun updateSlipcaseButton() {
        // The label names the next action, so while the overlay shows, the button offers to hide
        // it.
        mButton?.let { button ->
            if (mOverlayVisible) {
                button.setImageResource(R.drawable.ic_ico_slipcase_off)
                button.setText(button.context.getText(R.string.editor_hide_slipcase))
            } else {
                button.setImageResource(R.drawable.ic_ico_slipcase_on)
                button.setText(button.context.getText(R.string.editor_show_slipcase))
            }
        }
    }

    private fun toggleSlipcaseOverlay() {
        mOverlayVisible = !mOverlayVisible
        updateSlipcaseButton()
        if (mOverlayVisible) {
            mEngine.addRenderModes(RenderMode.modesOverlay)
        } else {
            mEngine.removeRenderModes(RenderMode.modesOverlay)
        }
    }
}
