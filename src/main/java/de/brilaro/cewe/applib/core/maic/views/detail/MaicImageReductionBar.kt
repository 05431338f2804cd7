/*
 * A custom FrameLayout shows a seek bar with min and max labels. Its seek bar events are passed on
 * to an optional listener that callers can set at any time. update sets the range and the starting
 * position. Instance-state saving and restoring keep the max, the progress and the visibility
 * across recreation. ReductionMode maps an article category to how reduction should behave.
 */
package de.brilaro.cewe.applib.core.maic.views.detail

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.SeekBar
import de.brilaro.cewe.applib.core.databinding.MaicImageReductionBarBinding
import de.brilaro.cewe.resources.ArticleCategory

public class MaicImageReductionBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
):
    FrameLayout(
        context,
        attrs,
        defStyleAttr
    ) {

    /**
     * Passing true attaches the inflated layout to this FrameLayout, so its views become direct
     * children of the bar.
     */
    private val binding = MaicImageReductionBarBinding.inflate(
        LayoutInflater.from(context),
        this,
        true
    )
    public var onSeekBarChangeListener: SeekBar.OnSeekBarChangeListener? = null

    init {
        // A single internal listener reads onSeekBarChangeListener each time a callback fires, so
        // the public listener can be set, replaced or cleared after construction.
        binding.maicReductionBarReductionSeekbar.setOnSeekBarChangeListener(
            object :
                SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    onSeekBarChangeListener?.onProgressChanged(seekBar, progress, fromUser)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    onSeekBarChangeListener?.onStartTrackingTouch(seekBar)
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    onSeekBarChangeListener?.onStopTrackingTouch(seekBar)
                }
            })
    }

    public val progress: Int
        get() = binding.maicReductionBarReductionSeekbar.progress
    public var onCloseClickListener: OnClickListener? = null

    /**
     * Because the constructor is private, only the nested classes below can extend ReductionMode.
     */
    public abstract class ReductionMode private constructor() {
        public class None : ReductionMode()
        public class Normal : ReductionMode()
        public class FixedSize(public val count: Int) : ReductionMode()

        public companion object {
            /**
             * A null or unmatched category gives None. PureBook is checked before the
             * photobook-size test, so it always gets FixedSize(22) even if isPhotobookSizeCategory
             * would also accept it.
             */
            public fun from(articleCategory: ArticleCategory?): ReductionMode {
                if (articleCategory == null) {
                    return ReductionMode.None()
                }

                if (ArticleCategory.PureBook == articleCategory) {
                    return FixedSize(22)
                }

                if (ArticleCategory.isPhotobookSizeCategory(articleCategory)) {
                    return Normal()
                }

                return ReductionMode.None()
            }
        }
    }

    public fun hide() {
        visibility = GONE
    }

    public fun show() {
        visibility = VISIBLE
    }

    /**
     * Max is set before progress because the seek bar clamps progress to its max. For example,
     * with an old max of 10, a new max of 50 and recommended 30, setting progress first would
     * leave it at 10.
     */
    public fun update(max: Int, recommended: Int) {
        binding.maicReductionBarReductionSeekbar.max = max
        binding.maicReductionBarReductionSeekbar.progress = recommended
        binding.maicImageReductionBarMinCount.text = "0"
        binding.maicImageReductionBarMaxCount.text = max.toString()
    }

    override fun onSaveInstanceState(): Parcelable? {
        // The parent state is nested under "super" so the parent can restore its own state from
        // it.
        val bundle = Bundle()
        bundle.putParcelable("super", super.onSaveInstanceState())
        bundle.putBoolean("visible", visibility == VISIBLE)
        bundle.putInt("max", binding.maicReductionBarReductionSeekbar.max)
        bundle.putInt("progress", binding.maicReductionBarReductionSeekbar.progress)
        return bundle
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // Only a Bundle of the shape written by onSaveInstanceState is accepted; any other state
        // throws IllegalArgumentException.
        if (state !is Bundle) {
            throw IllegalArgumentException("Failed requirement.")
        }
        super.onRestoreInstanceState(state.getParcelable("super"))
        // Missing keys fall back to max 0, progress 0 and hidden.
        update(state.getInt("max", 0), state.getInt("progress", 0))
        if (state.getBoolean("visible", false)) {
            show()
        } else {
            hide()
        }
    }

}
