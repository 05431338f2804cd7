/*
 * Shows a list of style DTOs as selectable preview tiles in a RecyclerView. When showFeatures is
 * set, a feature explanation row comes first and shifts every style position by one; position()
 * and style() convert between positions and styles. When showMore is set, a closing row raises the
 * more signal. Previews report their aspect ratio back, and the adapter applies one shared ratio
 * to every style tile. Each preview's view state is kept by style id so it can be restored on
 * rebind, and save()/restore() put that state, the selection and the ratio into a Bundle.
 */
package de.brilaro.cewe.applib.core.ui.task.styleselection

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.databinding.StyleSelectionAdapterMoreViewBinding
import de.brilaro.cewe.applib.core.databinding.StyleSelectionAdapterViewBinding
import de.brilaro.cewe.applib.core.databinding.StyleSelectionDesignFeatureExplanationViewAdapterBinding
import de.brilaro.cewe.applib.core.maic.views.detail.SelectableRecyclerViewAdapter
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ViewFixedAspectRatio
import de.brilaro.cewe.applib.core.utils.SimpleEvent
import de.brilaro.ds.onlineassets.FeaturesOnlineAssets
import de.brilaro.view_utils.ViewState

import java.lang.ref.WeakReference
import kotlin.math.abs

import std.datasource.DTO
import std.datasource.abstractions.dao.DTId
import std.datasource.abstractions.dao.DTTags

open class StyleAdapter @JvmOverloads constructor(
    private val previewLoader: StyleSelectionPreviewView.PreviewLoader,
    val dtos: List<DTO>,
    val showMore: Boolean = false, val showFeatures: Boolean = false
) : SelectableRecyclerViewAdapter<StyleAdapter.ViewHolder>() {
    /**
     * Outgoing events: a tap selects a style, a long press asks for its preview, and the extra
     * last row asks for more.
     */
    interface Signals {
        fun styleSelected(style: DTO)
        fun stylePreview(style: DTO)
        fun more()
    }

    /**
     * View type ids returned by getItemViewType and checked in onCreateViewHolder; any unknown
     * type falls through to a style tile.
     */
    val STYLE_VIEW = 1
    val MORE_VIEW = 2
    val FEATURE_EXPLANATION = 3

    /**
     * Features in this list are shown first, in this order; any other feature found in the tags
     * follows after them.
     */
    val sortOrder = listOf(
        FeaturesOnlineAssets.MULTICOLOR,
        FeaturesOnlineAssets.INITIAL_TEXT,
        FeaturesOnlineAssets.CUSTOMIZABLE_BIRTHDAY_NUMBER,
        FeaturesOnlineAssets.TEST_STATUS
    )

    @Suppress("LeakingThis")
    val signals = SimpleEvent.create(Signals::class.java)
    /**
     * Features found in the styles' tags, in display order; stays empty unless showFeatures is
     * set.
     */
    private var usedFeatures = listOf<FeaturesOnlineAssets>()
    /**
     * View state of each preview, keyed by the string form of the style's DTId, so a tile can be
     * restored after it was recycled.
     */
    private var saveState = HashMap<String, Parcelable>()
    /**
     * Shared aspect ratio for all style tiles; stays null until the first preview reports one or
     * restore() supplies one.
     */
    private var currentAspectRatio: Float? = null

    init {
        if (dtos.isNotEmpty()) {
            // Selects the first style by default; position() adds the offset for the feature row.
            select(position(dtos[0]))
        }
        // Collect the tags of all styles once
        if (showFeatures) {
            // Gathers each distinct tag of all styles, so a feature shared by many styles is
            // counted once.
            val filterIds = mutableSetOf<String>()
            dtos.forEach { dto ->
                dto.get(DTTags::class.java).getOrDefault(ArrayList()).forEach { tag ->
                    if (!filterIds.contains(tag)) {
                        filterIds.add(tag)
                    }
                }
            }
            // collect all the features in this style list
            val unsortedFeatures = mutableListOf<FeaturesOnlineAssets>()
            filterIds.forEach {
                // Tags that do not map to a feature give null and are skipped.
                FeaturesOnlineAssets.fromString(it)?.let { feature ->
                    unsortedFeatures.add(feature)
                }
            }
            // sort the features based on criteria
            val sortedFeatures = mutableListOf<FeaturesOnlineAssets>()
            // Example: if the found features are TEST_STATUS, X and MULTICOLOR, the result is
            // MULTICOLOR, TEST_STATUS, X.
            sortOrder.forEach {
                if (unsortedFeatures.contains(it)) {
                    sortedFeatures.add(it)
                }
            }
            unsortedFeatures.forEach {
                if (!sortedFeatures.contains(it)) {
                    sortedFeatures.add(it)
                }
            }
            usedFeatures = sortedFeatures
        }
    }

    /**
     * Stores the preview's current state whenever it reports a change, so the state survives the
     * view being reused for another style.
     */
    private var onPreviewChanged = object : StyleSelectionPreviewView.PreviewChanged {
        override fun onPreviewChanged(previewView: StyleSelectionPreviewView) {
            previewView.currentStyle?.let { style ->
                saveState[style.get(DTId::class.java).get().toString()] = ViewState.save(previewView)
            }
        }
    }

    private val onAspectRatio = object : StyleSelectionPreviewView.PreviewAspectRatio {
        override fun onAspectRatio(aspectRatio: Float) {
            // Locks on this listener object, so competing ratio reports update currentAspectRatio
            // one at a time.
            synchronized(this) {
                if (currentAspectRatio != null) {
                    // only notify if view should change its aspectratio, should avoid extreme refreshes.
                    if (abs(currentAspectRatio!! - aspectRatio) > 0.1) {
                        // set the new aspect ratio, all views must change in this case.
                        currentAspectRatio = aspectRatio
                        notifyDataSetChanged()
                    }
                } else {
                    // style adapter created without aspect ratio in mind, set and only notify this change once.
                    currentAspectRatio = aspectRatio
                    notifyDataSetChanged()
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return if (viewType == FEATURE_EXPLANATION) {
            val featureBinding = StyleSelectionDesignFeatureExplanationViewAdapterBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            ViewHolder(
                featureBinding.root,
                null,
                FeatureExplamationBindingHolder(featureBinding.root),
                null
            )
        } else if (viewType == MORE_VIEW) {
            val moreViewBinding = StyleSelectionAdapterMoreViewBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            ViewHolder(
                moreViewBinding.root, null, null, MoreBindingHolder(
                    moreViewBinding.root,
                    moreViewBinding.moreText
                )
            )
        } else {
            val viewBinding = StyleSelectionAdapterViewBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            // Update the current aspectRatio for this viewType.
            currentAspectRatio?.let { newRatio ->
                viewBinding.previewView.findViewById<ViewFixedAspectRatio>(R.id.aspectView).setAspectRatio(newRatio)
            }
            // A style tile gets only a StyleBindingHolder; the other row types leave it null,
            // which is how onBindViewHolder tells the rows apart.
            ViewHolder(
                viewBinding.root,
                StyleBindingHolder(
                    viewBinding.previewView.findViewById(R.id.aspectView),
                    viewBinding.previewView,
                    viewBinding.selectionIcon
                )
            )
        }
    }

    /**
     * Example: 5 styles with both flags set gives 5 + 1 + 1 = 7 rows.
     */
    override fun getItemCount(): Int {
        var items = dtos.size
        if (showFeatures) {
            items += 1
        }

        return if (showMore) {
            items + 1
        } else {
            items
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The feature row takes precedence at position 0; the more row is always the last
        // position.
        return if (showFeatures && position == 0) {
            FEATURE_EXPLANATION
        } else if (showMore && position == itemCount - 1) {
            MORE_VIEW
        } else {
            STYLE_VIEW
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.styleBindingHolder?.let {
            currentAspectRatio?.let { newRatio ->
                it.aspectView.setAspectRatio(newRatio)
            }

            // Removes the feature row offset; with showFeatures, position 1 maps to dtos[0].
            val i = if (showFeatures) position - 1 else position
            val dto = dtos[i]
            // Selection is tracked by adapter position, not by style index, so the shifted
            // position is used here.
            it.selectionIconView.isSelected = isPositionSelected(position)
            with(it.previewView) {
                // Passes the saved state for this style, or null when none was saved, along with
                // the listener that reports aspect ratios.
                display(previewLoader, onAspectRatio, dto, saveState[dto.get(DTId::class.java).get().toString()])

                setOnClickListener {
                    signals.styleSelected(dto)
                }

                setOnLongClickListener {
                    signals.stylePreview(dto)
                    true
                }
                // Only a weak reference is passed, but the adapter keeps onPreviewChanged in a
                // field, so the listener lives as long as the adapter.
                SimpleEvent.register(previewChangedSignal, WeakReference(onPreviewChanged))
            }
        }
        holder.featureExplanationBindingHolder?.let {
            it.featureView.display(usedFeatures)
        }
        holder.moreBindingHolder?.let {
            it.layout.setOnClickListener {
                signals.more()
            }
        }
    }

    /**
     * Saves the state of the whole row view before it is reused, under the id of the style it last
     * showed.
     */
    override fun onViewRecycled(holder: ViewHolder) {
        holder.styleBindingHolder?.let {
            it.previewView.currentStyle?.let { style ->
                saveState[style.get(DTId::class.java).get().toString()] =
                    ViewState.save(holder.view)
            }
        }
        super.onViewRecycled(holder)
    }

    /**
     * Only style tiles have a view that shows selection; the feature and more rows give null.
     */
    override fun viewToSelect(holder: ViewHolder?): View? {
        return holder?.styleBindingHolder?.selectionIconView
    }

    override fun save(): Bundle {
        val bundle = Bundle()
        bundle.putBundle("super", super.save())
        // HashMap is Serializable, so the whole map of view states fits into the Bundle in one
        // entry.
        bundle.putSerializable("saveState", saveState)
        currentAspectRatio?.let {
            bundle.putFloat("currentAspectRatio", it)
        }
        return bundle
    }

    override fun restore(inState: Bundle?) {
        super.restore(inState?.getBundle("super"))
        if (inState != null) {
            // Replaces the map as a whole, so states saved before restore() are dropped.
            saveState = inState.getSerializable("saveState") as HashMap<String, Parcelable>
            if (inState.containsKey("currentAspectRatio")) {
                currentAspectRatio = inState.getFloat("currentAspectRatio")
            }
        }
        // Falls back to selecting the first style when the restored selection is empty.
        if (selectedCount == 0 && dtos.isNotEmpty()) {
            select(position(dtos[0]))
        }
    }

    /**
     * Adds 1 for the feature row, so the result is an adapter position and not an index into dtos.
     */
    fun position(style: DTO): Int {
        return if (showFeatures) {
            dtos.indexOf(style) + 1
        } else {
            dtos.indexOf(style)
        }
    }

    /**
     * Gives null for the feature row (position 0 becomes index -1) and for the more row, which
     * lies past the end of dtos.
     */
    fun style(position: Int): DTO? {
        return if (showFeatures) {
            dtos.getOrNull(position - 1)
        } else {
            dtos.getOrNull(position)
        }
    }

    /**
     * onCreateViewHolder fills exactly one of the three holders, matching the row's view type.
     */
    class ViewHolder(
        val view: View,
        val styleBindingHolder: StyleBindingHolder? = null,
        val featureExplanationBindingHolder: FeatureExplamationBindingHolder? = null,
        val moreBindingHolder: MoreBindingHolder? = null
    ) : RecyclerView.ViewHolder(view)

    data class StyleBindingHolder(
        val aspectView: ViewFixedAspectRatio,
        val previewView: StyleSelectionPreviewView,
        val selectionIconView: SelectionIconView
    )

    data class FeatureExplamationBindingHolder(
        val featureView: StyleSelectionDesignFeatureExplanationView,
    )

    data class MoreBindingHolder(
        val layout: View,
        val textView: TextView
    )
}
