/*
 * Shows the detail screen's evaluation overlay as either a progress display or an error message.
 * prepareProgress switches the bar to determinate mode, resets it to zero with the given max,
 * fills in the title and "progress of max" text, and returns one shared progress callback. The
 * callback turns fractional progress into bar steps on the UI thread. showError hides the progress
 * frame and shows the error frame in its place. prepareProgress has to run before the first
 * progress event, because the callback scales by whatever max the bar holds at that moment.
 */
package de.brilaro.cewe.applib.core.maic.views.detail

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.databinding.MaicEvaluationOverlayBinding
import de.brilaro.core.lang.ProgressCallback

/**
 * A view which contains a MaicEvaluationOverlay for the detail screen
 *
 * [prepareProgress] must be called before the first progress event occurs
 *
 * Views
 * - maicEvaluationTitle
 * - maicEvaluationProgress
 * - maicEvaluationProgressText
 * - maicEvaluationErrorText
 */
class MaicEvaluationOverlayView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    /**
     * Inflated and attached to this view, but the methods below look up child views with
     * findViewById rather than through this binding.
     */
    val binding = MaicEvaluationOverlayBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * prepareProgress returns this same instance on every call, so every caller reports into the
     * one bar.
     */
    private val progressHandler: ProgressCallback<Float> = object : ProgressCallback<Float> {
        override fun isInterrupted(): Boolean {
            TODO("Not yet implemented")
        }

        override fun interrupt() {
            TODO("Not yet implemented")
        }

        // Progress is a fraction scaled by the bar's max: 0.25 with max 40 sets the bar to 10, and
        // the text then reads 10 of 40. A null value is dropped.
        override fun notifyProgress(progress: Float?) {
            if (progress == null) return
            // Posting puts the view updates on the UI thread, so progress may be reported from a
            // background thread.
            post {
                findViewById<ProgressBar>(R.id.maicEvaluationProgress).progress =
                    (progress * findViewById<ProgressBar>(R.id.maicEvaluationProgress).max).toInt()

                // Reads progress back from the bar after the assignment, so the text shows the
                // value the bar actually stored.
                findViewById<TextView>(R.id.maicEvaluationProgressText).text =
                    context.resources.getString(
                        R.string.maic_loading_subtitle,
                        findViewById<ProgressBar>(R.id.maicEvaluationProgress).progress,
                        findViewById<ProgressBar>(R.id.maicEvaluationProgress).max
                    )
            }
        }
    }

    /**
     * Resets the bar and both texts to a zero state for max steps before handing out the callback.
     */
    fun prepareProgress(max: Int): ProgressCallback<Float> {
        findViewById<ProgressBar>(R.id.maicEvaluationProgress).isIndeterminate = false
        findViewById<ProgressBar>(R.id.maicEvaluationProgress).progress = 0
        findViewById<ProgressBar>(R.id.maicEvaluationProgress).max = max
        findViewById<TextView>(R.id.maicEvaluationTitle).text =
            context.resources.getString(R.string.maic_loading_info)
        findViewById<TextView>(R.id.maicEvaluationProgressText).text =
            context.resources.getString(
                R.string.maic_loading_subtitle,
                findViewById<ProgressBar>(R.id.maicEvaluationProgress).progress,
                findViewById<ProgressBar>(R.id.maicEvaluationProgress).max
            )

        return progressHandler
    }

    /**
     * Swaps the progress frame for the error frame; nothing here switches back.
     */
    fun showError() {
        findViewById<LinearLayout>(R.id.maicEvaluationProgressFrame).visibility = GONE
        findViewById<TextView>(R.id.maicEvaluationErrorText).text =
            context.resources.getString(R.string.maic_loading_error)
        findViewById<LinearLayout>(R.id.maicEvaluationErrorFrame).visibility = VISIBLE
    }

}
