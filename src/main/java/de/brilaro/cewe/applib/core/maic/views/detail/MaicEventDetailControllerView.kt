/*
 * Shows the media of one event, looked up by id, and lets the user pick photos by hand or have the
 * "select top" evaluation pick them. display loads the event on a background thread and then
 * signals initCondition. Work that needs the event is queued on initCondition, or skipped until it
 * is signaled: hiding the loading view, showing the media, restoring saved state and scrolling.
 * The selection bar and the reduction bar take turns being visible. The navigation host, when it
 * is an IFileSelectionFrame, supplies the file selection, the article category that sets the
 * reduction mode and the title shown for the screen.
 */
package de.brilaro.cewe.applib.core.maic.views.detail

import android.animation.LayoutTransition
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import de.brilaro.android.core.concurrent.main
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.databinding.MaicEventDetailControllerViewBinding
import de.brilaro.cewe.applib.core.maic.service.MaicService
import de.brilaro.cewe.applib.core.maic.service.model.MaicEvent
import de.brilaro.cewe.applib.core.states.photoselection.DSListRecyclerViewAdapterConstants
import de.brilaro.cewe.applib.core.ui.views.filepicker.IFileSelectionFrame
import de.brilaro.cewe.applib.core.ui.views.filepicker.MenuManager
import de.brilaro.cewe.applib.core.ui.views.filepicker.ViewNewFileSelection
import de.brilaro.cewe.applib.core.utils.Throttle
import de.brilaro.cewe.applib.core.utils.UtilDisplay
import de.brilaro.cewe.applib.core.utils.viewThreads
import de.brilaro.cewe.resources.ArticleCategory
import de.brilaro.core.concurrent.Forked
import de.brilaro.core.concurrent.TriggerCondition
import de.brilaro.core.log.Log
import de.brilaro.view_navigation.INavigatingContent
import de.brilaro.view_navigation.INavigation
import de.brilaro.view_utils.ViewState
import std.Procedure
import std.datasource.abstractions.dao.Id

/**
 * Host for the event detail list and its two bars; it implements INavigatingContent so that the
 * navigation host is handed in through the navigation property.
 */
class MaicEventDetailControllerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr), INavigatingContent {

    /**
     * May be set before or after display, so the event id is passed on here and again in display.
     * The count of files already in the host's selection is copied once, at this point. The title
     * waits for initCondition because it may need eventName, which is only assigned once the event
     * has loaded.
     */
    override var navigation: INavigation? = null
        set(value) {
            field = value
            if (value is IFileSelectionFrame) {
                binding.maicEventDetailView.fileSelectionFrame = value
                fileSelectionCount = value.fileSelection.countSelectedFiles
            }
            dispatchEventId()
            initCondition.then {
                updateTitle()
            }
            updateMenu()
        }

    /**
     * Read fresh on each access from the host's category. A host that is missing or is not an
     * IFileSelectionFrame passes null to from.
     */
    private val reductionMode: MaicImageReductionBar.ReductionMode
        get() = MaicImageReductionBar.ReductionMode.from((navigation as? IFileSelectionFrame)?.infoAssistent?.category)

    private val reductionInProgress: Boolean
        get() = reductionResult != null

    /**
     * Non-null only while an evaluation runs; it is saved as reductionInProgress so that a
     * restored view can start the evaluation again.
     */
    internal var reductionResult: Procedure<Boolean>? = null

    private val binding = MaicEventDetailControllerViewBinding.inflate(LayoutInflater.from(context), this, true)

    private var eventId: String? = null

    /**
     * Assigned together with event on the loading thread just before initCondition is signaled;
     * reading either one earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var eventName: String

    internal lateinit var event: MaicEvent
    /**
     * Slider moves go through this throttle before the selection changes, and the throttle runs
     * them on the main thread.
     */
    internal val sliderDebounce = Throttle(300, Throttle.Runner { main.runLater(it) })
    /**
     * Blocks passed to then are run on the main thread through runLater once display signals the
     * condition; isSignaled guards the methods that read event directly.
     */
    private val initCondition = TriggerCondition(TriggerCondition.Runner { main.runLater(it) })

    private lateinit var hintMenu: MenuManager.MenuParams

    private var fileSelectionCount: Int = 0

    init {
        binding.maicImageReductionBar.onSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
            // Only drags by the user count. The title previews the slider value at once, for
            // example 12 gives the plural text for 12 photos, while the real selection follows
            // through the throttle.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    updateTitle(progress)
                    sliderDebounce.run {
                        selectTop(progress)
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // do nothing
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // do nothing
            }
        }

        // A change made by the user also swaps back to the selection bar; a change that comes from
        // the file selection frame leaves the visible bar as it is.
        binding.maicEventDetailView.selectionChangedByUser = object : MaicEventDetailView.SelectionChangedByUser {
            override fun selectionChanged() {
                showSelectionBar()
                updateSelectionBar()
                updateTitle()
            }
        }
        binding.maicEventDetailView.selectionChangedByFileSelectionFrame = object : MaicEventDetailView.SelectionChangedByFileSelectionFrame {
            override fun selectionChanged() {
                updateSelectionBar()
                updateTitle()
            }
        }

        binding.maicImageSelectionBar.binding.maicImageSelectionBarSelectTop.setOnClickListener { imageReduction() }
        binding.maicImageSelectionBar.binding.maicImageSelectionBarSelectAll.setOnClickListener { binding.maicEventDetailView.selectAll() }
        binding.maicImageSelectionBar.binding.maicImageSelectionBarSelectNone.setOnClickListener { binding.maicEventDetailView.deselectAll() }

        binding.maicImageReductionBar.onCloseClickListener = OnClickListener { showSelectionBar() }

        // The handler returns true so the click counts as handled.
        hintMenu = MenuManager.MenuParams(R.menu.hint_action).addMenuItemListener(R.id.hintAction) { hint.show();true }

        // The loading view stays up until the event is loaded. The layout transition is set last,
        // so the changes in this block are not animated and later bar swaps are.
        binding.loadingView.show()
        initCondition.then {
            updateSelectionBar()
            showSelectionBar()
            binding.loadingView.hide()
            binding.maicEventDetailView.visibility = View.VISIBLE
            binding.maicEventDetailView.display(event.media)
            binding.maicEventDetailViewLayout.layoutTransition = LayoutTransition()
        }

        updateMenu()
    }

    /**
     * With temporaryCount set, the title is the plural text for that count. Without it, zero
     * selected photos gives the event name and any other number gives the plural text for that
     * number. Nothing happens unless the host is an IFileSelectionFrame.
     */
    internal fun updateTitle(temporaryCount: Int? = null) {
        val navigation = navigation
        if (navigation is IFileSelectionFrame) {
            if (temporaryCount != null) {
                navigation.setRequestedTitle(context.resources.getQuantityString(R.plurals.maic_reduction_current_empty_pages_photos, temporaryCount, temporaryCount), false)
            } else {
                if (binding.maicEventDetailView.numberOfSelectedPhotos == 0) {
                    navigation.setRequestedTitle(eventName, false)
                } else {
                    navigation.setRequestedTitle(context.resources.getQuantityString(R.plurals.maic_reduction_current_empty_pages_photos, binding.maicEventDetailView.numberOfSelectedPhotos, binding.maicEventDetailView.numberOfSelectedPhotos), false)
                }
            }
        }
    }

    /**
     * Only a ViewNewFileSelection host takes the id; any other host is left alone.
     */
    private fun dispatchEventId() {
        (navigation as? ViewNewFileSelection)?.let {
            it.maicEventId = this.eventId
        }
    }

    // only the first call per lifetime takes effect, later calls are ignored
    fun display(eventId: String) {
        if (this.eventId != null) {
            return
        }
        this.eventId = eventId
        dispatchEventId()

        // Scans every event from the service for a matching id. If none matches, or the thread is
        // interrupted, the condition is never signaled: the loading view stays and the queued
        // blocks never run.
        this.viewThreads.switchThread {
            try {
                for (evt in MaicService.getInstance(context).events) {
                    if (evt.id == eventId) {
                        event = evt
                        eventName = MaicService.getInstance(context).name(event)
                        initCondition.signal()
                        break
                    }
                }
            } catch (e: InterruptedException) {
                Log.e(MaicEventDetailControllerView::class.java, e)
            }
        }
    }

    /**
     * Deferred until the event has loaded and the list is showing.
     */
    fun scrollTo(mediaId: Id) {
        initCondition.then {
            binding.maicEventDetailView.scrollTo(mediaId)
        }
    }

    /**
     * Ignored until the event has loaded. The mode is read once here, so the completion step uses
     * the same mode even if the host changes meanwhile.
     */
    private fun imageReduction() {
        if (!initCondition.isSignaled) {
            return
        }
        val mode = reductionMode
        val de = MaicEvaluationOverlay(context)
        // Closing the overlay ends the run: the result is cleared, the screen may turn off again
        // and the service evaluation is cancelled off the main thread.
        de.setOnDismissListener {
            reductionResult = null
            UtilDisplay.clearScreenOn(context)
            Forked.forkRun {
                MaicService.getInstance(context).cancelEvaluation()
            }
        }
        try {
            UtilDisplay.keepScreenOn(context)
            // Posted to the UI thread when the evaluation finishes. A scored event closes the
            // overlay, an unscored one shows the error, and in both cases updateSeekbar then
            // applies the result.
            val procedure = Procedure<Boolean> {
                post {
                    reductionResult = null
                    if (event.isScored) {
                        // no differentiation between aborted or completed
                        de.dismiss()
                    } else {
                        de.showError()
                    }
                    updateSeekbar(mode)
                    UtilDisplay.clearScreenOn(context)
                }
            }
            reductionResult = procedure
            // The progress display is sized to the total number of media in the event.
            val progress = de.layout.prepareProgress(event.media.size)
            Forked.forkRun {
                // Any earlier evaluation is cancelled on the same forked thread before the new one
                // starts.
                MaicService.getInstance(context).cancelEvaluation()
                MaicService.getInstance(context).evaluate(event, progress, procedure)
            }
        } catch (e: InterruptedException) {
            // The cleanup is posted, so it runs after the overlay has been shown below and then
            // closes it.
            post {
                reductionResult = null
                updateSeekbar(mode)
                de.dismiss()
                UtilDisplay.clearScreenOn(context)
            }
        }
        de.show()
    }

    /**
     * The two bars are shown one at a time; each of these two methods shows one bar and hides the
     * other.
     */
    fun showSelectionBar() {
        binding.maicImageSelectionBar.show()
        binding.maicImageReductionBar.hide()
    }

    private fun showReductionBar() {
        binding.maicImageReductionBar.show()
        binding.maicImageSelectionBar.hide()
    }

    private fun updateSelectionBar() {
        // Select all needs a host that allows multiselection with no file limit (maxFilesAllowed
        // below 1), and no more photos than selectAllLimit.
        val multiSelectable = (navigation as? IFileSelectionFrame)?.let { it.isMultiselectionAllowed && it.maxFilesAllowed < 1 && binding.maicEventDetailView.numberOfPhotos <= DSListRecyclerViewAdapterConstants.selectAllLimit } ?: false
        binding.maicImageSelectionBar.binding.maicImageSelectionBarSelectAll.visibility = if (multiSelectable) View.VISIBLE else View.GONE

        if (!initCondition.isSignaled) {
            // Before loading, the top button is visible by mode alone and every button is
            // disabled.
            binding.maicImageSelectionBar.binding.maicImageSelectionBarSelectTop.visibility = if (reductionMode is MaicImageReductionBar.ReductionMode.None) View.GONE else View.VISIBLE
            binding.maicImageSelectionBar.binding.maicImageSelectionBarSelectTop.isEnabled = false
            binding.maicImageSelectionBar.binding.maicImageSelectionBarSelectAll.isEnabled = false
            binding.maicImageSelectionBar.binding.maicImageSelectionBarSelectNone.isEnabled = false
        } else {
            binding.maicImageSelectionBar.binding.maicImageSelectionBarSelectTop.visibility = if (reductionMode is MaicImageReductionBar.ReductionMode.None || !binding.maicEventDetailView.canReduceImages) View.GONE else View.VISIBLE
            when (reductionMode) {
                is MaicImageReductionBar.ReductionMode.Normal -> {
                    binding.maicImageSelectionBar.binding.maicImageSelectionBarSelectTop.isEnabled = binding.maicEventDetailView.hasPhotos
                }
                is MaicImageReductionBar.ReductionMode.FixedSize -> {
                    val selectedFileCount = fileSelectionCount + binding.maicEventDetailView.numberOfSelectedPhotos
                    // In fixed size mode, top selection is enabled only when nothing is selected,
                    // counting both the host's files and this view. For example, 3 host files plus
                    // 0 here gives 3, so the button is disabled.
                    binding.maicImageSelectionBar.binding.maicImageSelectionBarSelectTop.isEnabled = selectedFileCount == 0
                }
                else -> binding.maicImageSelectionBar.binding.maicImageSelectionBarSelectTop.isEnabled = false
            }
            binding.maicImageSelectionBar.binding.maicImageSelectionBarSelectAll.isEnabled = !binding.maicEventDetailView.allPhotosSelected
            binding.maicImageSelectionBar.binding.maicImageSelectionBarSelectNone.isEnabled = binding.maicEventDetailView.hasPhotosSelected
        }
        // Select none is shown whenever either of the other two buttons is shown.
        binding.maicImageSelectionBar.binding.maicImageSelectionBarSelectNone.visibility = if (binding.maicImageSelectionBar.binding.maicImageSelectionBarSelectTop.visibility == View.VISIBLE || binding.maicImageSelectionBar.binding.maicImageSelectionBarSelectAll.visibility == View.VISIBLE) View.VISIBLE else View.GONE
    }

    /**
     * Applies a finished evaluation. Nothing happens before loading, and an unscored event just
     * shows the selection bar.
     */
    internal fun updateSeekbar(mode: MaicImageReductionBar.ReductionMode) {
        if (!initCondition.isSignaled) {
            return
        }
        if (event.isScored) {
            if (mode is MaicImageReductionBar.ReductionMode.Normal) {
                val totalMediaCount = event.media.size
                // For example, 40 media with 25 recommended gives a maximum of 25, and 10 media
                // with 25 recommended gives 10. A maximum of 0 hides the reduction bar and returns
                // without changing the selection.
                val maxReductionMediaCount = event.recommendImageCount.coerceAtMost(totalMediaCount)
                if (maxReductionMediaCount == 0) {
                    binding.maicImageReductionBar.hide()
                    return
                }

                binding.maicImageReductionBar.update(totalMediaCount, maxReductionMediaCount)
                // The bar's current progress after update decides how many top photos are selected
                // at first.
                selectTop(binding.maicImageReductionBar.progress)
                showReductionBar()
            } else if (mode is MaicImageReductionBar.ReductionMode.FixedSize) {
                val fixedSizeMediaCount = mode.count
                // Fixed size selects its count capped at the media size, so a count of 24 with 10
                // media selects 10; the selection bar stays.
                selectTop(fixedSizeMediaCount.coerceAtMost(event.media.size))
                showSelectionBar()
            }
        } else {
            showSelectionBar()
        }
    }

    /**
     * Selects the count best media the event reports, then rebuilds the bar and sets the title
     * from the real selection rather than from a preview count.
     */
    internal fun selectTop(count: Int) {
        if (!initCondition.isSignaled) {
            return
        }
        val top = event.getTopMedia(count)
        binding.maicEventDetailView.select(top)
        updateSelectionBar()
        updateTitle()
    }

    override fun onSaveInstanceState(): Parcelable {
        val bundle = Bundle()
        bundle.putParcelable("super", super.onSaveInstanceState())
        // May be null when display was never called; restore then skips display.
        bundle.putString("eventId", eventId)
        bundle.putBoolean("reductionInProgress", reductionInProgress)
        bundle.putParcelable("selectionBar", ViewState.save(binding.maicImageSelectionBar))
        bundle.putParcelable("reductionBar", ViewState.save(binding.maicImageReductionBar))
        bundle.putParcelable("detailView", ViewState.save(binding.maicEventDetailView))
        hintMenu.store(bundle)
        return bundle
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // Any state that is not a Bundle throws IllegalArgumentException.
        require(state is Bundle)
        super.onRestoreInstanceState(state.getParcelable("super"))
        val reductionInProgress = state.getBoolean("reductionInProgress", false)
        val selectionState = state.getParcelable<Bundle>("selectionBar")
        val reductionState = state.getParcelable<Bundle>("reductionBar")
        val detailState = state.getParcelable<Bundle>("detailView")

        // Queued before display is called, so the child views are restored only after the event
        // has loaded. A reduction that was running when the state was saved is started again, and
        // the bar is refreshed after that.
        initCondition.then {
            ViewState.restore(binding.maicImageSelectionBar, selectionState)
            ViewState.restore(binding.maicImageReductionBar, reductionState)
            ViewState.restore(binding.maicEventDetailView, detailState)

            if (reductionInProgress) {
                imageReduction()
            }
            updateSelectionBar()
        }

        val eventId = state.getString("eventId")
        if (eventId != null) {
            display(eventId)
        }
        hintMenu.restore(state)
    }

    /**
     * The hint menu is registered while attached to a window and removed on detach.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateMenu()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        MenuManager.removeMenu(context, hintMenu)
    }

    /**
     * The hint shows by itself only when a hint exists and the view is attached; it is posted to
     * the UI thread and uses showIfNeverSeen.
     */
    private fun updateMenu() {
        hintMenu.setItemVisibility(R.id.hintAction, hasHint())
        MenuManager.updateMenu(context, hintMenu)
        if (hasHint() && isAttachedToWindow) {
            post {
                hint.showIfNeverSeen()
            }
        }
    }

    /**
     * Each read builds a new overlay.
     */
    val hint: DefaultHintOverlay
        get() = MaicDetailHintOverlay(context)

    /**
     * True only when the host is an IFileSelectionFrame whose category is a photobook size
     * category; a null category gives false.
     */
    private fun hasHint(): Boolean {
        return when (navigation) {
            is IFileSelectionFrame -> (navigation as IFileSelectionFrame).infoAssistent?.category?.let { ArticleCategory.isPhotobookSizeCategory(it) }
            else -> false
        } ?: false
    }
}
