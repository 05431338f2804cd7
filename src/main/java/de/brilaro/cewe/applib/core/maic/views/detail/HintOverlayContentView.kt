/*
 * Frame layout that inflates the hint overlay binding into itself at construction, so overlays can
 * reach its title, info and close views through binding.
 */
package de.brilaro.cewe.applib.core.maic.views.detail

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import de.brilaro.cewe.applib.core.databinding.HintOverlayContentBinding

class HintOverlayContentView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    val binding = HintOverlayContentBinding.inflate(LayoutInflater.from(context), this, true)
}
