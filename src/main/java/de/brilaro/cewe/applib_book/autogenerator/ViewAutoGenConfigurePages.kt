package de.brilaro.cewe.applib_book.autogenerator

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar

import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.ViewCompat
import androidx.core.view.iterator

import de.brilaro.android.core.ui.lifecycle.UIStates
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait
import de.brilaro.cewe.applib.book.databinding.PhotobookDoublepageOverviewBinding
import de.brilaro.cewe.applib.book.databinding.UisAutogenConfigurePagesBinding
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.ui.UIController
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar
import de.brilaro.cewe.applib.core.utils.CustomTagHandler
import de.brilaro.cewe.applib.core.utils.WDYHtml
import de.brilaro.cewe.applib.core.utils.viewThreads
import de.brilaro.cewe.applib_book.overview.RenderExecutorPhotobook
import de.brilaro.cewe.applib_book.overview.ViewPhotobookOverviewHalfpage
import de.brilaro.cewe.applib_book.ui.task.assistent.Autogenerator
import de.brilaro.cewe.applib_book.views.sliderbar.AdapterConfigurePages
import de.brilaro.cewe.book.CWProjectBook
import de.brilaro.cewe.book.ProjectDocumentBook
import de.brilaro.cewe.resources.ArticleCover
import de.brilaro.cewe.resources.ArticlePaper
import de.brilaro.cewe.wdyppm.v1.GroupId
import de.brilaro.core.concurrent.Forked
import de.brilaro.core.concurrent.FutureCallback
import de.brilaro.core.concurrent.ListenableFutureTask
import de.brilaro.core.concurrent.ListenableProgressFuture
import de.brilaro.core.concurrent.PostFutureCallback

import kotlin.math.floor

import std.datasource.VFS

class ViewAutoGenConfigurePages : FrameLayout {
    /**
     * Holds the book from the first completed preview; it is passed to every later generation and
     * removed from the workspace when the user moves on.
     */
    private var mPreviewBook: CWProjectBook? = null
    /**
     * Most recent preview generation; it is cancelled by a new request, by a cache hit and on
     * detach.
     */
    private var mPreviewFuture: ListenableProgressFuture<Float, CWProjectBook>? = null
    /**
     * Set by setAdapter; each use before that throws, which is why updateConfigText checks
     * isInitialized.
     */
    private lateinit var mAdapter: AdapterConfigurePages
    /**
     * Copied from the settings in setAdapter and written back into them on every selection.
     */
    private lateinit var styleID: String
    private lateinit var mOnFail: () -> Unit

    /**
     * Shows the current preview double page; its children are what cache() stores per page count.
     */
    val mLinLayoutPlaceHolder = LinearLayout(context)
    /**
     * Stays bottom-aligned and is made visible whenever a generation starts.
     */
    private val mLinLayoutPlaceHolderPermanent = LinearLayout(context)
    val mViewPleaseWait = ViewPleaseWait(context)
    val binding: UisAutogenConfigurePagesBinding =
        UisAutogenConfigurePagesBinding.inflate(LayoutInflater.from(context), this,
            true
        )

    private val mBottomBar =
        ViewButtonNavigationBottomBar(context)

    @JvmOverloads
    constructor(
        context: Context,
        attr: AttributeSet? = null,
        style: Int = 0
    ) : super(context, attr, style) {
        // The id lets the preview holder be found by the app's resources.
        mLinLayoutPlaceHolder.gravity = Gravity.CENTER
        mLinLayoutPlaceHolder.id = de.brilaro.cewe.applib.book.R.id.preview_layout

        mLinLayoutPlaceHolderPermanent.gravity = Gravity.BOTTOM

        // Stacks the three children on the same bounds so they overlap; draw order comes from
        // elevation, not from child order.
        val viewGroup = object : ViewGroup(context) {
            override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
                mViewPleaseWait.layout(l, t, r, b)
                mLinLayoutPlaceHolder.layout(l, t, r, b)
                mLinLayoutPlaceHolderPermanent.layout(l, t, r, b)
            }

            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                mViewPleaseWait.measure(widthMeasureSpec, heightMeasureSpec)
                mLinLayoutPlaceHolder.measure(widthMeasureSpec, heightMeasureSpec)
                mLinLayoutPlaceHolderPermanent.measure(widthMeasureSpec, heightMeasureSpec)

                setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
            }
        }
        // The wait indicator (5) is drawn above the preview (3), which is drawn above the
        // permanent holder at default elevation.
        mViewPleaseWait.elevation = 5f
        mLinLayoutPlaceHolder.elevation = 3f
        viewGroup.addView(mViewPleaseWait)
        viewGroup.addView(mLinLayoutPlaceHolder)
        viewGroup.addView(mLinLayoutPlaceHolderPermanent)

        // binding.preview gets its aspect ratio in setAdapter once the article is known.
        binding.preview.addView(viewGroup)

        binding.bottomPanel.addView(mBottomBar)
        mBottomBar.setNextButtonText(
            context.getString(de.brilaro.cewe.applib.book.R.string.button_next)
        )
        mBottomBar.setNextButtonSubText(
            context.getString(de.brilaro.cewe.applib.book.R.string.book_button_to_overview)
        )
        mBottomBar.elevation = 5f
        // The price popup opens the price list for the first photobook article category,
        // navigating forward.
        mBottomBar.setPopupClickListener {
            val ui = UIController.getInstance(context)
            ProjectSpecifics.switchToUISPriceList(
                UIStates.UIDirection.Forward,
                ui,
                "",
                ui.priceListCategoriesForStandardSideMenu,
                PriceListCategories.PHOTOBOOK.articleCategories[0],
                null
            )
        }

        // Returns at once here, because mAdapter is not yet initialized during construction.
        updateConfigText(0)
    }

    /**
     * -1 means nothing selected yet, so updateBottomBarText has no adapter item to show.
     */
    private var mLastSliderPosition = -1

    /**
     * Keyed by page count; the stored views are reattached as they are, so a cached count shows
     * instantly without a new generation.
     */
    private val mPreviewCacheWithPlaceholders: MutableMap<Int, List<ViewPhotobookOverviewHalfpage>> =
        mutableMapOf()
    private val mPreviewCacheWithPictures: MutableMap<Int, List<ViewPhotobookOverviewHalfpage>> =
        mutableMapOf()

    /**
     * Moves the recommendation marker over the slider thumb, which setupPageCountSuggestion has
     * just moved to the suggested position. Thumb bounds and widths are only valid after layout,
     * so if none has happened yet, or one is pending, the work waits for the next layout change.
     * Example: slider left 16, thumb left 100, marker width 40, thumbOffset 25, thumb width 30
     * gives 16 + 100 - 20 + (25/10)*4 + 15 = 119, with 25/10 rounding down to 2 in integer
     * division.
     */
    private fun setupRecommendationLayout(suggestedPageCount: Int) {
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            for (i in 0 until mAdapter.count) {
                if (mAdapter.getTotalPages(i) == suggestedPageCount) {
                    val b = binding.pagesSelect.thumb.bounds
                    //the available place for pagesSelect is 'padding' smaller than the
                    //bounds in dimension, so we have to account for this
                    binding.recommendation.translationX =
                        (binding.pagesSelect.left + b.left - (binding.recommendation.width / 2) +
                                binding.pagesSelect.thumbOffset / 10 * 4 +
                                binding.pagesSelect.thumb.bounds.width() / 2).toFloat()
                    binding.recommendation.visibility = VISIBLE
                }
            }
        } else {
            // Runs the same placement once after the next layout.
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // Removed first so the listener fires only once.
                    v.removeOnLayoutChangeListener(this)
                    for (i in 0 until mAdapter.count) {
                        if (mAdapter.getTotalPages(i) == suggestedPageCount) {
                            val b = binding.pagesSelect.thumb.bounds
                            //the available place for pagesSelect is 'padding' smaller than the
                            //bounds in dimension, so we have to account for this
                            binding.recommendation.translationX =
                                (binding.pagesSelect.left + b.left - (binding.recommendation.width / 2) +
                                        binding.pagesSelect.thumbOffset / 10 * 4 +
                                        binding.pagesSelect.thumb.bounds.width() / 2).toFloat()
                            binding.recommendation.visibility = VISIBLE
                        }
                    }
                }
            })
        }
    }

    /**
     * Removes the preview book from the workspace, either after the running generation succeeds or
     * fails, or at once when none exists. mPreviewBook is read when the removal runs, not when it
     * is scheduled, and nothing is removed while it is null.
     */
    private fun stopPreviewFutureAndRemoveBook() {
        // removes the preview book from the workspace once its generation has finished
        val removeBook = {
            Forked.forkRunIgnoreInterrupt {
                val application = AbsApplicationCewe.getInstance(context)
                mPreviewBook?.id?.let {
                    application.workspace.remove(
                        it
                    )
                }
            }
        }

        // Shares the lock with selectPageCount so mPreviewFuture is not read while it is being
        // replaced.
        synchronized(binding.preview) {
            val previewFuture = mPreviewFuture
            if (previewFuture != null) {
                previewFuture.addCallback(object : FutureCallback<CWProjectBook> {
                    override fun onSuccess(result: CWProjectBook) {
                        removeBook()
                    }

                    override fun onFailure(t: Throwable) {
                        removeBook()
                    }
                })

            } else {
                removeBook()
            }
        }
    }

    /**
     * Wraps the caller's listener so the preview book is always cleaned up before it runs, even
     * when the listener is null.
     */
    fun setNextButtonClickListener(clickListener: OnClickListener?) {
        mBottomBar.setNextButtonClickListener {
            AbsApplicationCewe.getInstance(context)
            stopPreviewFutureAndRemoveBook()
            clickListener?.onClick(it)
        }
    }

    /**
     * Must run once before any selection. Article sizes are looked up on a background thread and
     * applied on the main thread; the !! throws if the article id is unknown.
     * setupPageCountSuggestion then selects the suggested count, which starts the first preview,
     * and only afterwards is the recommendation marker placed.
     */
    fun setAdapter(adapter: AdapterConfigurePages, onFail: () -> Unit) {
        mAdapter = adapter
        viewThreads.forkIgnoreInterrupt {
            val article =
                AbsApplicationCewe.getCeweResources(context).articleProvider.getArticleById(
                    mAdapter.settings.idArticle
                )!!

            viewThreads.main {
                binding.maxPageCount.text = article.maxPages.toString()
                binding.minPageCount.text = article.minPages.toString()

                val bookSize = article.size
                // Example: a 20 by 30 article gives a ratio of 40 wide to 33 high.
                val dimRatio =
                    "${(bookSize.width * 2)}:${(bookSize.height * 1.1)}" // preview is twice the width and 1.1 times the height
                val set = ConstraintSet()
                set.clone(binding.root)
                set.setDimensionRatio(binding.preview.id, dimRatio)
                set.applyTo(binding.root)
            }
        }
        styleID = mAdapter.settings.style
        mOnFail = onFail

        // With max = count - 1, every slider progress is a valid adapter position.
        binding.pagesSelect.max = adapter.count - 1
        binding.pagesSelect.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                val pageCount = adapter.getTotalPages(progress)
                // Skips a count that is already selected. This also absorbs the progress change
                // made by setupPageCountSuggestion, which stores the count before it moves the
                // slider.
                if (adapter.settings.numTotalPages == pageCount) {
                    return
                }
                selectPageCount(pageCount, progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }

        })
        // Reselects the current position so the matching cache is used, or a preview is generated
        // in the new mode.
        binding.smartSwitch.setOnCheckedChangeListener { _, isChecked ->
            selectPageCountNumber(binding.pagesSelect.progress)
            adapter.settings.emptyPages = !isChecked
        }
        val suggestedPageCount = setupPageCountSuggestion()
        setupRecommendationLayout(suggestedPageCount)
        // Only reached when the suggested count is itself 0, because setupPageCountSuggestion has
        // already stored a count.
        if (adapter.settings.numTotalPages == 0) {
            selectPageCountNumber(0)
        }
    }

    /**
     * Stops a running generation when the view leaves the window; the preview book is left in the
     * workspace.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mPreviewFuture?.cancel(true)
        mPreviewFuture = null
    }

    private fun selectPageCountNumber(sliderPosition: Int) {
        val pageCount = mAdapter.getTotalPages(sliderPosition)
        selectPageCount(pageCount, sliderPosition)
    }

    /**
     * Updates the settings, the texts and the price bar first, so they react even when the preview
     * comes from the cache. Otherwise it starts a generation, shows the wait indicator, and
     * renders and caches the result when it arrives.
     */
    private fun selectPageCount(pageCount: Int, sliderPosition: Int) {

        val settings = mAdapter.settings
        settings.style = styleID
        mLastSliderPosition = sliderPosition

        updateConfigText(pageCount)

        mAdapter.settings.numTotalPages = pageCount
        updateBottomBarText()
        val isImageMode = binding.smartSwitch.isChecked

        // load from cache if we had this before
        if (if (!isImageMode) tryLoadFromCache(
                mPreviewCacheWithPlaceholders,
                pageCount
            ) else tryLoadFromCache(mPreviewCacheWithPictures, pageCount)
        ) return

        // cancel a preview generation that is still running
        mPreviewFuture?.cancel(true)

        // Same lock as in stopPreviewFutureAndRemoveBook, so cleanup sees either the old future or
        // the new one.
        synchronized(binding.preview) {
            // The wait indicator covers the preview area and the old preview is hidden until the
            // new one is ready.
            mViewPleaseWait.visibility = VISIBLE
            mLinLayoutPlaceHolderPermanent.visibility = VISIBLE
            mLinLayoutPlaceHolder.visibility = INVISIBLE
            mViewPleaseWait.invalidate()
            mLinLayoutPlaceHolder.invalidate()
            mLinLayoutPlaceHolderPermanent.invalidate()
            // The previous preview book is passed on (null on the first run); the cast throws if
            // the generator returns a different future type.
            val mPreviewFuture1 = Autogenerator.generatePreviewBook(
                context,
                mAdapter.settings,
                !binding.smartSwitch.isChecked,
                mPreviewBook,
                false
            ) as ListenableFutureTask<Float, CWProjectBook>
            mPreviewFuture = mPreviewFuture1
            // Only the first result is stored as mPreviewBook, so one book stays the one later
            // removed.
            mPreviewFuture1.addCallback(object : PostFutureCallback<CWProjectBook>() {
                override fun onCompleted(result: CWProjectBook) {
                    if (mPreviewBook == null) {
                        mPreviewBook = result
                    }
                    // The preview always shows the first double page group of the generated model.
                    val group = (result.model.get() as ProjectDocumentBook).getGroup(
                        GroupId.DoublePage1
                    )
                    // Cover and paper lookups run off the main thread; views are built afterwards
                    // on the main thread.
                    viewThreads.switchThreadIgnoreInterrupt {
                        val res = AbsApplicationCewe.getCeweResources(context)
                        val articleProvider = res.articleProvider

                        val hardcover =
                            articleProvider.getCover(
                                result.getArticleIds()[0]
                            ) == ArticleCover.Hard
                        val paper = articleProvider.getPaper(result.getArticleIds()[0])
                        // Only these three paper types are rendered as layflat.
                        val isLayflat = when (paper) {
                            ArticlePaper.BookPhotopaperGlossy, ArticlePaper.BookPhotopaperMatt, ArticlePaper.PhotoPaperPremiumMatt -> {
                                true
                            }
                            else -> {
                                false
                            }
                        }
                        viewThreads.main {
                            // A new render executor is created for each result and closed when
                            // this view detaches, or at once if it is already detached.
                            val renderExecutorPhotobook = RenderExecutorPhotobook.create(context,
                                result.getDSPool(),
                                result.getModel().get() as ProjectDocumentBook
                            )

                            // if we are detached, close the render executor
                            if (ViewCompat.isAttachedToWindow(this@ViewAutoGenConfigurePages)) {
                                this@ViewAutoGenConfigurePages.addOnAttachStateChangeListener(object :
                                    OnAttachStateChangeListener {
                                    override fun onViewAttachedToWindow(v: View) {

                                    }

                                    override fun onViewDetachedFromWindow(v: View) {
                                        this@ViewAutoGenConfigurePages.removeOnAttachStateChangeListener(
                                            this
                                        )
                                        renderExecutorPhotobook.close()
                                    }
                                })
                            } else {
                                renderExecutorPhotobook.close()

                            }

                            // Drops the previous preview from the holder; views already cached
                            // stay in their map for reuse.
                            mLinLayoutPlaceHolder.removeAllViews()
                            mLinLayoutPlaceHolder.visibility = VISIBLE
                            mViewPleaseWait.visibility = INVISIBLE

                            // ensure that we have a cache to load images from quickly
                            result.dsPool.setCache(VFS.getCache())

                            // The double page is inflated into the holder, so its halves become
                            // the holder's children that cache() snapshots.
                            val binding = PhotobookDoublepageOverviewBinding.inflate(
                                LayoutInflater.from(context),
                                mLinLayoutPlaceHolder
                            )

                            binding.photobookOverviewLeft.renderExecutor =
                                renderExecutorPhotobook
                            binding.photobookOverviewRight.renderExecutor =
                                renderExecutorPhotobook

                            // The same group feeds both halves; the second argument (false here,
                            // true below) is what tells the left half from the right.
                            binding.photobookOverviewLeft.setModel(
                                group, false, false, isLayflat, hardcover, true
                            )
                            binding.photobookOverviewRight.setModel(
                                group, true, false, isLayflat, hardcover, true
                            )
                            // one preview width for both pages, as the overview gives (3/8 of its room)
                            val width = mLinLayoutPlaceHolder.width * 3 / 8
                            binding.photobookOverviewLeft.setPreviewWidth(width)
                            binding.photobookOverviewRight.setPreviewWidth(width)
                            // The map is chosen by the switch state at completion, not at request
                            // time.
                            if (!this@ViewAutoGenConfigurePages.binding.smartSwitch.isChecked) {
                                cache(mPreviewCacheWithPlaceholders, pageCount)
                            } else {
                                cache(mPreviewCacheWithPictures, pageCount)
                            }
                        }
                    }
                }

                // Offers a retry with the same count and position; closing or dismissing the
                // dialog calls the onFail callback from setAdapter.
                override fun onFailed(t: Throwable) {
                    super.onFailed(t)
                    DefaultFutureManager.showExceptionDialog(
                        context,
                        t,
                        {
                            // On Retry
                            selectPageCount(pageCount, sliderPosition)
                            Unit
                        },
                        {
                            // On Close
                            mOnFail.invoke()
                        },
                        { _, closed ->
                            if (closed) {
                                // on dismiss
                                mOnFail.invoke()
                            }
                        }
                    )
                }
            })
        }
    }

    /**
     * Snapshots the holder's children under this page count, replacing any earlier entry; any
     * child that is not a ViewPhotobookOverviewHalfpage makes the cast throw.
     */
    private fun cache(
        cache: MutableMap<Int, List<ViewPhotobookOverviewHalfpage>>,
        pageCount: Int
    ) {
        val children = mLinLayoutPlaceHolder.iterator()
        val pages: MutableList<ViewPhotobookOverviewHalfpage> = mutableListOf()
        while (children.hasNext()) {
            pages.add(children.next() as ViewPhotobookOverviewHalfpage)
        }
        cache[pageCount] = pages
    }

    /**
     * On a hit, cancels any running generation so it cannot overwrite the cached views, then
     * reattaches the same view instances and hides the wait indicator. Returns false without
     * touching the views on a miss.
     */
    private fun tryLoadFromCache(
        cache: Map<Int, List<ViewPhotobookOverviewHalfpage>>,
        pageCount: Int
    ): Boolean {
        if (cache.containsKey(pageCount)) {
            mPreviewFuture?.cancel(true)
            mLinLayoutPlaceHolder.removeAllViews()
            cache[pageCount]?.forEach {
                mLinLayoutPlaceHolder.addView(it)
            }

            mViewPleaseWait.visibility = INVISIBLE
            mLinLayoutPlaceHolder.visibility = VISIBLE
            return true
        }
        return false
    }

    /**
     * Shows the price of the adapter item at the last slider position; the info icon is shown only
     * for a non-empty price.
     */
    private fun updateBottomBarText() {
        if (mLastSliderPosition == -1) {
            return
        }

        val priceDetails = mAdapter.getItem(mLastSliderPosition).priceDetails
        mBottomBar.setInfoText(priceDetails.totalPrice)
        mBottomBar.setPopupView(priceDetails.getSimplePopupView(context))
        if (priceDetails.totalPrice.isNotEmpty()) {
            mBottomBar.showInfoIcon()
        }
    }

    /**
     * Picks the first adapter count that fits all photos at the default photos per page, capped at
     * the last adapter count, then stores it, moves the slider there and selects it. Example: 45
     * photos at 2 per page need 22.5 pages; with counts 24, 28 and 32 the suggestion is 24. If no
     * count is large enough, for example when defaultPhotosPerPage is 0 and the division gives
     * infinity, the last count is used. Returns the chosen count for the recommendation marker.
     */
    private fun setupPageCountSuggestion(): Int {
        val photoCount = mAdapter.settings.selectedPhotos.size.toFloat()
        val minPageCount = photoCount / mAdapter.settings.defaultPhotosPerPage
        var suggestedPageCount = Int.MAX_VALUE
        for (i in 0 until mAdapter.count) {
            val item = mAdapter.getTotalPages(i)
            if (item >= minPageCount) {
                suggestedPageCount = item
                break
            }
        }

        val min: Int = kotlin.math.min(
            suggestedPageCount, mAdapter.getTotalPages(
                mAdapter.count - 1
            )
        )
        suggestedPageCount = min
        mAdapter.settings.numTotalPages = min
        updateConfigText(suggestedPageCount)
        var sliderIndexConfigured = false
        // No break: every position with the chosen count is selected in turn, and the last one
        // wins.
        for (i in 0 until mAdapter.count) {
            val item = mAdapter.getTotalPages(i)
            if (item == mAdapter.settings.numTotalPages) {
                binding.pagesSelect.progress = i
                selectPageCountNumber(i)
                sliderIndexConfigured = true
            }
        }
        // Reached only when no adapter position reports the chosen count.
        if (!sliderIndexConfigured) {
            throw RuntimeException(
                "Impossible Page-Count - Not handling Article-Addons correctly?"
            )
        }
        return suggestedPageCount
    }

    /**
     * Returns before setAdapter has run. Otherwise it sets the info text, which in picture mode
     * also names the photo count, and shows the average photos per page rounded down to one
     * decimal.
     */
    private fun updateConfigText(pageCount: Int) {
        if (!this::mAdapter.isInitialized) {
            return
        }
        val textPagesSelect: String = if (binding.smartSwitch.isChecked) {
            context.getString(
                de.brilaro.cewe.applib.book.R.string.book_preview_pictures_with_pages,
                *arrayOf<Any>(mAdapter.settings.selectedPhotos.size, pageCount)
            )
        } else {
            context.getString(
                de.brilaro.cewe.applib.book.R.string.book_preview_pages, pageCount
            )
        }

        val htmlText = WDYHtml.fromHtml(
            textPagesSelect,
            63, // compact mode: line breaks for all separators
            null,
            CustomTagHandler()
        )

        binding.infoText.text = htmlText
        // Example: 45 photos on 24 pages gives 18.75, which is floored to 18 and shown as 1.8. A
        // page count of 0 gives infinity; 0 photos on 0 pages gives NaN, and then no warning is
        // shown.
        val averageRounded = (floor(
            mAdapter.settings.selectedPhotos.size.toFloat() / pageCount * 10f
        )) / 10f
        binding.avgText.text = context.getString(
            de.brilaro.cewe.applib.book.R.string.photos_per_page, averageRounded
        )

        updateWarnings(averageRounded)
    }

    /**
     * Picks a warning for fewer than one photo per page or more than the allowed maximum; the text
     * is still set in placeholder mode but stays hidden there.
     */
    private fun updateWarnings(average: Float) {
        when {
            average < 1 -> {
                binding.warnings.visibility = if (binding.smartSwitch.isChecked) VISIBLE else INVISIBLE
                binding.warnings.text =
                        context.getString(de.brilaro.cewe.applib.book.R.string.book_warning_too_little_photos_per_page)
            }
            average > mAdapter.settings.maxPhotosPerPage -> {
                binding.warnings.visibility = if (binding.smartSwitch.isChecked) VISIBLE else INVISIBLE
                binding.warnings.text =
                        context.getString(de.brilaro.cewe.applib.book.R.string.book_warning_too_much_photos_per_page)
            }
            else -> binding.warnings.visibility = INVISIBLE
        }
    }
}
