/*
 * Shows items from a caller-supplied adapter in a two-span grid RecyclerView with spacing between
 * items. The init block sets up the grid manager, the span rule and the spacing once. Callers then
 * pass an adapter and any saved state to display, and can read the adapter back through adapter().
 */
package de.brilaro.cewe.applib.core.ui.task.styleselection

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.databinding.StyleSelectionViewBinding
import de.brilaro.cewe.applib.core.utils.SpacingItemDecoration
import de.brilaro.view_utils.ViewState

class StyleSelectionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Inflated with this view as the parent, so the layout's views become children of this
     * FrameLayout.
     */
    private val binding: StyleSelectionViewBinding =
        StyleSelectionViewBinding.inflate(LayoutInflater.from(getContext()), this)
    val gridLayoutManager: GridLayoutManager

    init {
        gridLayoutManager = GridLayoutManager(context, 2)
        getRecyclerView()?.layoutManager = gridLayoutManager
        // one column in landscape, full width otherwise
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // The orientation is read on every call, so after a rotation the next layout uses the
            // new value. In landscape each item takes 1 of the 2 spans, giving two items per row.
            // Otherwise each item takes both spans, giving one item per row.
            override fun getSpanSize(position: Int): Int {
                return if (resources.configuration.orientation
                    == Configuration.ORIENTATION_LANDSCAPE
                ) 1 else 2
            }
        }

        // The spacing comes from a dimen resource, and toInt drops the fraction, so for example
        // 12.6 px becomes 12.
        getRecyclerView()?.addItemDecoration(
            SpacingItemDecoration(
                context.resources
                    .getDimension(R.dimen.view_photobook_assist_title_input_padding_vertical)
                    .toInt()
            )
        )
    }

    /**
     * The safe cast gives null if the bound view is not a RecyclerView. All callers use ?. and
     * then quietly do nothing.
     */
    private fun getRecyclerView(): RecyclerView? {
        return binding.recyclerView as? RecyclerView
    }

    fun display(adapter: RecyclerView.Adapter<*>, savedInstanceState: Parcelable?) {
        getRecyclerView()?.adapter = adapter
        // The adapter is attached before restoring. The saved state must be a Bundle, because any
        // other Parcelable makes this cast throw.
        savedInstanceState?.let { ViewState.restore(this, it as Bundle) }

    }

    /**
     * Returns null when there is no RecyclerView or no adapter has been set yet.
     */
    fun adapter() = getRecyclerView()?.adapter
}
