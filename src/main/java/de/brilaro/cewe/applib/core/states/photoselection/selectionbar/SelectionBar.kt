/*
 * A bar view that inflates its own layout and shows one clickable title per action. Each action is
 * mapped to a single inflated row. addAction and updateAction share the same path: reuse or create
 * that row, then copy the action's title, visibility, enabled state and listener onto it.
 */
package de.brilaro.cewe.applib.core.states.photoselection.selectionbar

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

import de.brilaro.cewe.applib.core.databinding.SelectionBarActionBinding
import de.brilaro.cewe.applib.core.databinding.SelectionBarBinding

class SelectionBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    val binding: SelectionBarBinding = SelectionBarBinding.inflate(
        LayoutInflater.from(context),
        this, true
    )

    /**
     * Keys compare by action id only, so a new action object with an existing id updates the
     * existing row.
     */
    private val actions = HashMap<SelectionBarAction, SelectionBarActionBinding>()

    fun addAction(action: SelectionBarAction) {
        apply(action, createOrGetBinding(action))
    }

    fun updateAction(action: SelectionBarAction) {
        apply(action, createOrGetBinding(action))
    }

    private fun createOrGetBinding(action: SelectionBarAction): SelectionBarActionBinding {
        // A missing row is inflated straight into selectionActionContainer, so rows appear in the
        // order of their first add or update.
        return actions[action] ?: run {
            val actionBinding = SelectionBarActionBinding.inflate(
                LayoutInflater.from(context),
                binding.selectionActionContainer, true
            )
            actions[action] = actionBinding
            actionBinding
        }
    }

    private fun apply(
        action: SelectionBarAction,
        binding: SelectionBarActionBinding
    ) {
        binding.title.setText(action.title)
        binding.title.visibility = action.visibility
        binding.title.isEnabled = action.isEnabled
        // A null listener clears any earlier one, so after an update the previous handler no
        // longer fires.
        action.onClickListener?.let { listener ->
            binding.title.setOnClickListener { v -> listener.onClick(action, v) }
        } ?: run {
            binding.title.setOnClickListener(null)
        }
    }

}
