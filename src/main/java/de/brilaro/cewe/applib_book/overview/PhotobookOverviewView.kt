/*
 * Shows a photobook's pages in a vertical RecyclerView with dividers and lets pages be moved by
 * drag and drop. display() stores the pool and document, works out cover and paper traits on a
 * worker thread started through ThreadUtils.switchThreadIgnoreInterrupt, and then waits for
 * isLaidOut before building an adapter sized from the list width. initCondition is signalled once
 * the first adapter is installed, and the actions queued on it scroll to the pending position and
 * restore saved state. After a configuration change the layout is inflated again and the last
 * document is shown again; adapters are closed when replaced, or one second after detaching.
 */
package de.brilaro.cewe.applib_book.overview

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.brilaro.android.core.concurrent.main
import de.brilaro.cewe.applib.book.R
import de.brilaro.cewe.applib.book.databinding.PhotobookOverviewViewBinding
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.analytics.firebaseremote.RemoteSetting
import de.brilaro.cewe.applib.core.analytics.firebaseremote.RemoteValue
import de.brilaro.cewe.applib.core.analytics.firebaseremote.UtilFirebaseRemoteConfig
import de.brilaro.cewe.applib.core.ui.task.overview.DnDAbleOverview
import de.brilaro.cewe.applib.core.ui.task.overview.TouchHelperCallbackMove
import de.brilaro.cewe.book.ProjectDocumentBook
import de.brilaro.cewe.resources.ArticleCover
import de.brilaro.cewe.resources.ArticlePaper
import de.brilaro.cewe.wdyppm.v1.GroupId
import de.brilaro.core.concurrent.ThreadUtils
import de.brilaro.core.concurrent.TriggerCondition
import de.brilaro.view_utils.ViewState

import std.datasource.DataSourcePool

class PhotobookOverviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr), DnDAbleOverview {

    lateinit var binding: PhotobookOverviewViewBinding
    private lateinit var recyclerView: RecyclerView
    /**
     * Reset in reinit and signalled by display when it installs the first adapter after that
     * reset; work queued with then() waits for that moment.
     */
    val initCondition = TriggerCondition()
    /**
     * Signalled from onLayout, and its queued work runs through main.runNow, so display can read
     * the measured list width.
     */
    val isLaidOut = TriggerCondition(TriggerCondition.Runner { main.runNow(it) })
    private var displayThread: Thread? = null
    var projectActions: PhotobookOverviewRecyclerViewAdapter.ProjectActions? = null

    // if the config changes, we remember the last parameters to reinit the view
    private var dsp: DataSourcePool? = null
    private var document: ProjectDocumentBook? = null
    /**
     * Adapter position of the group passed to display, scrolled to the top with offset 0 once the
     * list is ready.
     */
    private var pendingPositon: Int? = null
    /**
     * Kept so display can close the previous adapter after installing a new one.
     */
    private var currentAdapter: PhotobookOverviewRecyclerViewAdapter? = null

    init {
        reinit()
    }

    override fun getRecyclerView(): RecyclerView {
        return recyclerView
    }

    /**
     * Both conditions are reset here, so a new layout pass and a new adapter are needed before
     * queued work runs again.
     */
    private fun reinit() {
        binding =
            PhotobookOverviewViewBinding.inflate(LayoutInflater.from(context), this)
        isLaidOut.reset()
        initCondition.reset()
        val itemDecoration = DividerItemDecoration(context, RecyclerView.VERTICAL)
        itemDecoration.setDrawable(context.resources.getDrawable(R.drawable.linear_layout_manager_divider, context.theme))
        recyclerView = binding.photobookOverviewRecyclerView as RecyclerView
        recyclerView.addItemDecoration(itemDecoration)
        initCondition.then(Runnable {
            restorePendingPosition()
        })
        // if the config changes, we remember the last parameters to reinit the view
        document?.let { display(dsp!!, it) }
    }

    private fun restorePendingPosition() {
        // post runs the scroll on a later turn of the message loop, after the current work; layout
        // managers other than LinearLayoutManager are left unscrolled.
        post {
            pendingPositon?.let {
                if (recyclerView.layoutManager is LinearLayoutManager) {
                    (recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
                        it, 0
                    )
                }
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Signals on every layout pass, which releases display work that needs the list width.
        isLaidOut.signal()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Saved before removeAllViews drops the old RecyclerView; it is restored into the new one
        // once a new adapter is installed.
        val state =
            ViewState.save(recyclerView)
        removeAllViews()
        super.onConfigurationChanged(newConfig)
        main.runLater {
            reinit()
            initCondition.then(Runnable {
                ViewState.restore(recyclerView, state)
            })
        }
    }

    fun getDocument(): ProjectDocumentBook? {
        return document
    }

    fun updateDocument(document: ProjectDocumentBook) {
        // Shares the monitor used by the synchronized display. The cast needs an adapter that
        // display has already installed.
        synchronized(this) {
            this.document = document
            (recyclerView.adapter as PhotobookOverviewRecyclerViewAdapter).updateDocument(
                document
            )
        }
    }

    fun getDsp(): DataSourcePool? {
        return dsp
    }

    /**
     * Only stores the value; nothing is redrawn until reinit or display runs.
     */
    fun setDocument(document: ProjectDocumentBook?) {
        this.document = document
    }

    fun setDsp(dsp: DataSourcePool?) {
        this.dsp = dsp
    }

    /**
     * activeGroupId picks the page the list scrolls to, the cover by default.
     */
    @Synchronized
    fun display(dsp: DataSourcePool, document: ProjectDocumentBook, activeGroupId: GroupId=GroupId.Cover) {
        // if the config changes, we remember the last parameters to reinit the view
        this.document = document
        this.dsp = dsp

        // switch to the newest requested thread
        displayThread = ThreadUtils.switchThreadIgnoreInterrupt(displayThread, {
            val ceweResources =
                AbsApplicationCewe.getCeweResources(context)
            val articleProvider = ceweResources.articleProvider

            val isHardCover = articleProvider.getCover(document.articleIdAsInt) == ArticleCover.Hard
            val paper = articleProvider.getPaper(document.articleIdAsInt)

            val isLayflat: Boolean

            // These three papers count as layflat; every other paper, including null, does not.
            when (paper) {
                ArticlePaper.PhotoPaperPremiumMatt,
                ArticlePaper.BookPhotopaperGlossy,
                ArticlePaper.BookPhotopaperMatt,
                -> isLayflat = true
                else -> isLayflat = false
            }
            // The remote setting is read here on the worker thread, before layout, and later
            // decides whether drag support is attached.
            val movePagesEnabled =
                UtilFirebaseRemoteConfig.isSetting(
                    context,
                    RemoteSetting.PHOTOBOOK_OVERVIEW_MOVE_PAGES_ENABLED,
                    RemoteValue.TRUE
                )

            isLaidOut.then {
                // Three eighths of the inner width, e.g. width 1080 with 24 padding on each side
                // gives (1080 - 48) * 3 / 8 = 387.
                val width =
                    (recyclerView.width - recyclerView.paddingLeft - recyclerView.paddingRight) * 3 / 8
                val adapter =
                    PhotobookOverviewRecyclerViewAdapter(
                        context, dsp, document, width, isHardCover, isLayflat
                    )
                adapter.projectActions = {
                    projectActions
                }
                pendingPositon = adapter.positionFor(activeGroupId)
                recyclerView.adapter = adapter
                // The old adapter is closed only after the new one is set, so the list always has
                // an adapter.
                currentAdapter?.close()
                currentAdapter = adapter
                if (movePagesEnabled) {
                    TouchHelperCallbackMove.attach(this)
                }
                // The first display after reinit signals initCondition, which runs the scroll
                // queued in reinit; later calls scroll directly.
                if (initCondition.isSignaled) {
                    restorePendingPosition()
                } else {
                    initCondition.signal()
                }
            }
        })
    }

    /// the adapter is not released together with the view, so it has to be closed manually
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The check runs after the delay, so a view that is attached again within the second keeps
        // its adapter.
        main.runDelayed(1000L) {
            // only the adapter of a view that is no longer attached is closed, after a delay of 1 second
            if (!isAttachedToWindow && ::recyclerView.isInitialized && recyclerView.getAdapter() as? PhotobookOverviewRecyclerViewAdapter != null) {
                (recyclerView.getAdapter() as PhotobookOverviewRecyclerViewAdapter).close()
            }
        }
    }


    override fun isMoveable(adapterPosition: Int): Boolean {
        val itemCount = recyclerView.adapter?.itemCount ?: 0
        // The first two and last two positions stay fixed; with 10 items, positions 0, 1, 8 and 9
        // cannot move. With no adapter, itemCount is 0 and positions -2 and -1 are blocked.
        return !(adapterPosition == 0 || adapterPosition == 1 || adapterPosition == itemCount - 2 || adapterPosition == itemCount - 1)
    }

    override fun getGroupForPosition(adapterPosition: Int): GroupId {
        // Needs the adapter installed by display, otherwise the cast fails.
        return (recyclerView.adapter as PhotobookOverviewRecyclerViewAdapter).getGroupId(
            adapterPosition
        )
    }

    override fun moveGroups(oldGroupId: GroupId, newGroupid: GroupId, onDone: Runnable) {
        // If projectActions is null nothing happens and onDone is not run.
        projectActions?.movePage(oldGroupId, newGroupid,onDone)
    }
}
