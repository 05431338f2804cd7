/*
 * Controls the working area's image rotation with three controls: a seek bar limited to -45..45, a
 * button that rotates by -90, and a reset button. Seek bar moves are sent to the engine as deltas
 * between the old and new value. The rotate render modes are added when a drag starts and removed
 * when it is done. An image update listener registered in init keeps the reset button visible only
 * while the rounded rotation is not a multiple of 90. On id updates, that listener also reloads
 * the seek bar from the image matrix.
 */
package de.brilaro.cewe.applib.core.ui.task.editor_new.features

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import de.brilaro.android.core.concurrent.main
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.ui.task.editor_new.AbsProjectModel
import de.brilaro.cewe.applib.core.ui.task.editor_new.CustomSeekBar
import de.brilaro.cewe.applib.core.ui.task.editor_new.CustomSeekBarWithMarker
import de.brilaro.cewe.applib.core.ui.task.editor_new.EditorEngine
import de.brilaro.cewe.applib.core.ui.task.editor_new.ImageUpdateListener
import de.brilaro.cewe.applib.core.utils.imageMatrix
import de.brilaro.cewe.applib.core.utils.rotationDegree
import de.brilaro.cewe.applib.core.utils.viewThreads
import de.brilaro.cewe.grendelppm.context.style.RenderMode
import de.brilaro.cewe.project.CWProjectPPM
import de.brilaro.cewe.wdyppm.v1.AreaImage
import de.brilaro.cewe.wdyppm.v1.ProjectDocument
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt

class EditorFeatureImageRotation : IEditorFeature {

    private lateinit var mEngine: EditorEngine

    private val mIsActive = AtomicBoolean(false)

    private var mRotationTextView: TextView? = null
    private var mSeekBar: CustomSeekBarWithMarker? = null
    private var mGroup: Group? = null
    private var mRotationResetButton: View? = null
    private var mRotation90Button: View? = null
    private var mRotation90Word: View? = null

    override fun init(editingEngine: EditorEngine, context: Context) {
        mEngine = editingEngine
        // The engine gets a WeakReference, while the mUpdateListener field keeps the listener
        // strongly reachable for as long as this feature lives.
        editingEngine.addImageUpdateListener(WeakReference(mUpdateListener))
    }

    override fun bind(layout: View) {
        mRotationTextView = layout.findViewById(R.id.case_editor_text_rotation)
        mSeekBar = layout.findViewById<CustomSeekBarWithMarker>(R.id.case_editor_seekbar)?.apply {
            minValue = -45
            maxValue = 45
        }

        mRotationResetButton = layout.findViewById(R.id.case_editor_reset_rotation)

        // onStart and onDone bracket a drag, so the rotate render modes are active only while the
        // seek bar is in use.
        mSeekBar?.setValueListener(object : CustomSeekBar.SeekBarListener {
            override fun onStart() {
                mEngine.addRenderModes(RenderMode.modesEditRotate)
            }

            override fun onChangedValue(newProgress: Int, oldProgress: Int) {
                // The engine is rotated by the change, not to the value: moving from 10 to 15
                // rotates the image by 5 and shows "15".
                val diff = newProgress - oldProgress
                mRotationTextView?.text = newProgress.toString()
                mEngine.rotateImage(diff.toFloat())
            }

            override fun onDone() {
                mEngine.removeRenderModes(RenderMode.modesEditRotate)
            }
        })

        mRotation90Button =
            layout.findViewById<View>(R.id.case_editor_rotate_90)?.apply {
                setOnClickListener {
                    mEngine.rotateImage(-90f)
                }
            }
        // the button's word under it taps it
        mRotation90Word = layout.findViewById<View>(R.id.case_editor_rotate_90_word)?.apply {
            // Tapping the word under the rotate button forwards the click, so both run the same
            // -90 rotation.
            setOnClickListener { mRotation90Button?.performClick() }
        }

        mRotationResetButton?.setOnClickListener {
            mSeekBar?.resetRotation()
            mEngine.rotateImage(360f)
        }
    }

    override fun unbind() {
        mGroup = null
        mRotationResetButton = null
        mSeekBar = null
        mRotationTextView = null
        mRotation90Button = null
        mRotation90Word = null
    }

    override fun activate() {
        mIsActive.set(true)
        mSeekBar?.visibility = View.VISIBLE
        mRotationResetButton?.visibility = View.VISIBLE
        mRotation90Button?.visibility = View.VISIBLE
        mRotation90Word?.visibility = View.VISIBLE
        mRotationTextView?.visibility = View.VISIBLE
        // All controls are shown first; this check may then hide the reset button again if the
        // rotation is a multiple of 90.
        checkRotationResetButtonVisibility()
    }

    override fun deactivate() {
        mIsActive.set(false)
        mSeekBar?.visibility = View.GONE
        mRotationResetButton?.visibility = View.GONE
        mRotation90Button?.visibility = View.GONE
        mRotation90Word?.visibility = View.GONE
        mRotationResetButton?.visibility = View.GONE
        mRotationTextView?.visibility = View.GONE
    }

    override fun requiredViews(): List<Int> {
        return listOf(
            R.id.case_editor_seekbar,
            R.id.case_editor_reset_rotation,
            R.id.case_editor_rotate_90,
            R.id.case_editor_text_rotation
        )
    }

    private val mUpdateListener = object : ImageUpdateListener {
        override fun onImageUpdate(
            projectModel: AbsProjectModel<out CWProjectPPM<out ProjectDocument>>,
            areaImage: AreaImage,
            isIdUpdate: Boolean
        ) {
            // The reset button is rechecked on every update, but the seek bar is resynced from the
            // matrix only when isIdUpdate is true.
            checkRotationResetButtonVisibility()
            if (isIdUpdate) {
                setRotationFromMatrix(areaImage)
            }
        }
    }

    private fun checkRotationResetButtonVisibility() {
        // While inactive the check returns early, so an update cannot show the reset button of a
        // hidden feature.
        if (mIsActive.get().not()) {
            return
        }
        val buttonReset = mRotationResetButton ?: return
        val optArea = mEngine.mWorkingArea

        if (optArea != null) {
            // The degree is rounded before the test: 180.4 becomes 180, which hides the button,
            // while 93 keeps it visible.
            val degree = optArea.imageMatrix.rotationDegree.roundToInt()

            // The visibility change is posted through the button's viewThreads.main rather than
            // set directly.
            buttonReset.viewThreads.main {
                buttonReset.visibility =
                    if (degree % 90 == 0) View.INVISIBLE else View.VISIBLE
            }
        } else {
            buttonReset.viewThreads.main {
                buttonReset.visibility = View.INVISIBLE
            }
        }
    }

    private fun setRotationFromMatrix(areaImage: AreaImage) {
        // bring the fine rotation into the seek bar range of -45..45
        val degree = areaImage.imageMatrix.rotationDegree.roundToInt() % 90
        // Kotlin's % keeps the sign of the dividend, so 120 % 90 gives 30, while 60 stays 60 and
        // maps to -30; -70 maps to 20, and ±45 stays unchanged.
        val deg = when {
            degree > 45 -> degree - 90
            degree < -45 -> degree + 90
            else -> degree
        }

        mSeekBar?.setValueSilently(deg)

        // The relayout and the label text are deferred with main.runLater, so they run after the
        // seek bar value has been set.
        main.runLater {
            mSeekBar?.requestLayout()
            mRotationTextView?.text = "$deg"
        }
    }
}
