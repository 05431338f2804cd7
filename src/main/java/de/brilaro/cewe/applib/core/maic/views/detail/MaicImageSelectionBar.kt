/*
 * A FrameLayout inflates the selection-bar layout and exposes its binding so callers can reach its
 * views directly. show and hide switch its visibility, and that visibility is saved in a Bundle
 * together with the parent's nested state.
 */
package de.brilaro.cewe.applib.core.maic.views.detail

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import de.brilaro.cewe.applib.core.databinding.MaicImageSelectionBarBinding

public class MaicImageSelectionBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    public val binding: MaicImageSelectionBarBinding = MaicImageSelectionBarBinding.inflate(
            LayoutInflater.from(context),
            this,
            true
        )

    public fun hide() {
        visibility = GONE
    }

    public fun show() {
        visibility = VISIBLE
    }

    override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()
        bundle.putParcelable("super", super.onSaveInstanceState())
        bundle.putBoolean("visible", visibility == VISIBLE)
        return bundle
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // State that is not a Bundle is handed unchanged to the parent instead of being rejected.
        if (state !is Bundle) {
            super.onRestoreInstanceState(state)
            return
        }
        super.onRestoreInstanceState(state.getParcelable("super"))
        // A missing "visible" key restores the bar as hidden.
        if (state.getBoolean("visible", false)) {
            show()
        } else {
            hide()
        }
    }
}
