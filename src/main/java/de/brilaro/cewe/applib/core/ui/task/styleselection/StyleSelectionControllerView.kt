/*
 * Wraps the style selection grid and carries its scroll or view state across instance-state save
 * and restore. onSaveInstanceState nests the inner view's state under its own key.
 * onRestoreInstanceState keeps the whole bundle. The next call to display hands the nested part to
 * the inner view together with the adapter.
 */
package de.brilaro.cewe.applib.core.ui.task.styleselection

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.brilaro.cewe.applib.core.databinding.StyleSelectionControllerViewBinding
import de.brilaro.view_utils.ViewState

class StyleSelectionControllerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    private val binding = StyleSelectionControllerViewBinding.inflate(LayoutInflater.from(getContext()), this, true)
    /**
     * Exposes the inner view's layout manager, read once when this view is built.
     */
    val gridLayoutManager: GridLayoutManager = binding.styleSelectionView.gridLayoutManager

    /**
     * This is null until a restore happens, and it is only read by display.
     */
    private var savedInstanceState: Bundle? = null

    fun display(adapter: RecyclerView.Adapter<*>) {
        // Before any restore this is null, and the inner view gets no saved state.
        val savedState = savedInstanceState?.getBundle("styleSelectionView")
        binding.styleSelectionView.display(adapter, savedState)
    }

    override fun onSaveInstanceState(): Parcelable {
        return Bundle().apply {
            // The keys "super" and "styleSelectionView" must match the ones read in
            // onRestoreInstanceState and display.
            putParcelable("super", super.onSaveInstanceState())
            putBundle("styleSelectionView", ViewState.save(binding.styleSelectionView))
        }
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        (state as Bundle).let {
            super.onRestoreInstanceState(it.getParcelable("super"))
            savedInstanceState = it
        }
    }
}
