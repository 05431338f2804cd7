/*
 * A FrameLayout that inflates the progress overlay layout into itself and exposes its binding,
 * through which ProgressDialogOverlay reaches all of its views.
 */
package de.brilaro.cewe.applib.core.ui.dialog

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import de.brilaro.cewe.applib.core.databinding.ProgressDialogOverlayBinding

class ProgressDialogOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) :
    FrameLayout(context, attrs, defStyle) {
    val binding = ProgressDialogOverlayBinding.inflate(LayoutInflater.from(context), this, true)
}
