/*
 * Switches between an "on" and an "off" icon, so that exactly one of them is visible and matches
 * the view's selected state.
 */
package de.brilaro.cewe.applib.core.ui.task.styleselection

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

import de.brilaro.cewe.applib.core.databinding.SelectionIconViewBinding

class SelectionIconView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    private val binding = SelectionIconViewBinding.inflate(LayoutInflater.from(getContext()), this, true)

    init {
        // This runs after the binding property is initialised, so the override can reach both
        // icons and the off icon shows from the start.
        isSelected = false
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        // This reads the state just stored by super, so the visibility always follows the value
        // finally held by the view.
        if (isSelected) {
            binding.selectionIconOn.visibility = VISIBLE
            binding.selectioniconOff.visibility = GONE
        } else {
            binding.selectioniconOff.visibility = VISIBLE
            binding.selectionIconOn.visibility = GONE
        }
    }
}
