/*
 * A FrameLayout that inflates the expanded-image layout into itself and exposes that binding for
 * ExpandImageOverlay.
 */
package de.brilaro.cewe.applib.core.ui.views.filepicker

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

import de.brilaro.cewe.applib.core.databinding.ExpandedImageDialogBinding

class ExpandImageOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    val binding = ExpandedImageDialogBinding.inflate(LayoutInflater.from(context), this, true)
}
