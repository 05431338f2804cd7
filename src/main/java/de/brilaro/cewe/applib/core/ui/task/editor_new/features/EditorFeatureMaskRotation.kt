/*
 * Toggles the editor's product view between upright and turned by 270 degrees using the bottom
 * bar's rotate button, and repads the engine's texture view so the turned content fits the display
 * orientation. init must run before bind, because bind may call setTextureViewRotation, which
 * reads the engine's texture view. bind reapplies the 270-degree layout when mIsProductRotated is
 * already set. That flag is not cleared by unbind, so the rotated state survives a rebind.
 */
package de.brilaro.cewe.applib.core.ui.task.editor_new.features

import android.content.Context
import android.view.Surface
import android.view.View
import android.view.WindowManager
import de.brilaro.android.core.ui.UIProperties
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.ui.task.editor_new.EditorEngine
import de.brilaro.cewe.applib.core.ui.views.RotationView
import de.brilaro.cewe.applib.core.ui.views.editor.EditorBottombar
import de.brilaro.cewe.applib.core.ui.views.editor.ImageButtonWithText
import de.brilaro.cewe.applib.core.utils.DebounceLock
import de.brilaro.cewe.grendelppm.TextureViewWidget

class EditorFeatureMaskRotation : IEditorFeature {

    private val debounceLock = DebounceLock()
    private var mButton: ImageButtonWithText? = null
    private var mLayout: View? = null
    private lateinit var mEngine: EditorEngine
    private var mIsProductRotated: Boolean = false
    private var mTextureView: TextureViewWidget? = null
    private var mRotationView: RotationView? = null
    /**
     * Holds one of the Surface.ROTATION_* values read in bind; every padding choice below branches
     * on it.
     */
    private var mRotation = 0

    override fun init(editingEngine: EditorEngine, context: Context) {
        mEngine = editingEngine
    }

    override fun bind(layout: View) {
        mButton = layout.findViewById<EditorBottombar>(R.id.case_editor_bottom_bar)
            .getButton(EditorBottombar.ButtonShorthand.ROTATE)
        mRotationView = layout.findViewById(R.id.case_editor_render_view_rotator)

        val windowManager = layout.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        // The rotation is read only here, so a display rotation that happens after bind takes
        // effect only when bind runs again.
        mRotation = display.rotation

        if (mIsProductRotated){
            setTextureViewRotation(270)
        }

        mButton?.setOnClickListener {
            debounceLock.tryDebounced(300) {
                toggleRotation()
            }
        }
    }

    override fun unbind() {
        mLayout = null
        mButton = null
        mRotationView = null
    }

    override fun activate() {
        mButton?.visibility = View.VISIBLE
    }

    override fun deactivate() {
        mButton?.visibility = View.GONE
    }

    fun toggleRotation() {
        if (mIsProductRotated) {
            mIsProductRotated = false
            mButton?.setImageResource(R.drawable.ic_ico_rotate_horizontally)
            setTextureViewRotation(0)
        } else {
            mIsProductRotated = true
            mButton?.setImageResource(R.drawable.ic_ico_rotate_vertically)
            setTextureViewRotation(270)
        }
    }

    private fun setTextureViewRotation(rotation: Int) {
        // Takes the largest of the four current paddings; the array always has four entries, so
        // the non-null assertion cannot fail. Example: paddings 10, 40, 10, 40 give 40.
        val maxPadding = intArrayOf(mEngine.mTextureView.paddingStart, mEngine.mTextureView.paddingTop, mEngine.mTextureView.paddingEnd, mEngine.mTextureView.paddingBottom).maxOrNull()!!
        val additionalPadding = UIProperties.dipToPix(24f) //FIXME: replace with constant
        if (rotation == 0) {
            // For the upright product, landscape (90 or 270) puts the largest padding left and
            // right; other orientations put 24 dp on top and the largest padding at the bottom.
            if (mRotation == Surface.ROTATION_90 || mRotation == Surface.ROTATION_270) {
                mEngine.mTextureView.setPadding(maxPadding, 0, maxPadding, 0)
            } else {
                mEngine.mTextureView.setPadding(0, additionalPadding, 0, maxPadding)
            }
        } else {
            // For the turned product, the 24 dp goes at the bottom for ROTATION_90, on top for
            // ROTATION_270, and on the start side otherwise. Example: maxPadding 40 at ROTATION_90
            // gives (0, 40, 0, 24 dp).
            when (mRotation) {
                Surface.ROTATION_90 -> {
                    mEngine.mTextureView.setPadding(0, maxPadding, 0, additionalPadding)
                }
                Surface.ROTATION_270 -> {
                    mEngine.mTextureView.setPadding(0, additionalPadding, 0, maxPadding)
                }
                else -> {
                    mEngine.mTextureView.setPadding(additionalPadding, 0, maxPadding, 0)
                }
            }
        }
        // The rotator view turns after the padding is set, and requestLayout makes it lay out
        // again with the new rotation.
        mRotationView?.setRotation(rotation)
        mRotationView?.requestLayout()
    }

    override fun requiredViews(): List<Int> =
        listOf(
            R.id.case_editor_bottom_bar,
            R.id.case_editor_render_view_rotator
        )
}
