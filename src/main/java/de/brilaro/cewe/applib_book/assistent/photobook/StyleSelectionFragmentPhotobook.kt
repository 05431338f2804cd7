/*
 * Builds a vertical layout of a loading view, a style list and a bottom navigation bar, then fills
 * the list with design styles for the article of the InfoAssistent handed to display. Each display
 * call bumps a generation counter and moves the loading to a worker thread, where initPrice and
 * initAdapter fetch price details and online or offline style previews. Every update posted back
 * to the views first checks that generation, so a newer display call supersedes older ones. When a
 * style is chosen and next is pressed, its design element id is resolved on a forked thread,
 * written into the assistent's style and passed on through signals.styleSelected.
 * onSaveInstanceState stores the assistent, adapter and controller view state under keys that
 * onCreateView and initAdapter read back.
 */
package de.brilaro.cewe.applib_book.assistent.photobook

import android.animation.LayoutTransition
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import de.brilaro.android.core.concurrent.main
import de.brilaro.android.core.utils.UtilBundle
import de.brilaro.cewe.applib.book.R
import de.brilaro.cewe.applib.core.maic.views.detail.SelectableRecyclerViewAdapter
import de.brilaro.cewe.applib.core.ui.dialog.ProgressDialogOverlay
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PricelistActivity
import de.brilaro.cewe.applib.core.ui.task.styleselection.StyleAdapter
import de.brilaro.cewe.applib.core.ui.task.styleselection.StyleSelectionControllerView
import de.brilaro.cewe.applib.core.ui.task.styleselection.StyleSelectionPreviewView
import de.brilaro.cewe.applib.core.ui.views.LoadingView
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar
import de.brilaro.cewe.applib.core.utils.SimpleEvent
import de.brilaro.cewe.applib.core.utils.UtilInternet
import de.brilaro.cewe.applib.core.utils.viewThreads
import de.brilaro.cewe.applib_book.ui.task.assistent.UtilDesignPreviews
import de.brilaro.cewe.applib_book.utils.UtilPhotobook
import de.brilaro.core.concurrent.ListenableFuture
import de.brilaro.core.concurrent.ListeningExecutorService
import de.brilaro.core.concurrent.MoreExecutors
import de.brilaro.core.concurrent.Forked
import de.brilaro.core.concurrent.executors.ForkedExecutorService
import de.brilaro.core.log.Log
import de.brilaro.dsError.GlobalErrorQueue
import de.brilaro.view_utils.ViewState
import java.lang.ref.WeakReference
import java.net.SocketException
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicInteger
import std.datasource.DTO
import std.datasource.abstractions.dao.DTId
import std.datasource.abstractions.dao.DTRating
import std.datasource.abstractions.dao.Id

/**
 * A specialized style selection fragment, providing photobook specific implementations
 */
class StyleSelectionFragmentPhotobook : Fragment() {

    /**
     * Assigned in onCreateView; display, loading and updateBottomBar use them, so they must not be
     * called before the view has been created.
     */
    lateinit var loadingView: LoadingView
    lateinit var controllerView: StyleSelectionControllerView
    lateinit var bottomBar: ViewButtonNavigationBottomBar

    /**
     * Replaced by every initAdapter or initEmpty run; the next button and updateBottomBar read
     * whichever adapter is current.
     */
    internal var adapter: StyleAdapter? = null
    internal var infoAssistent: InfoAssistent? = null
    private var loader: StyleSelectionPreviewView.PreviewLoader? = null
    /**
     * Kept by display so that redisplayIfOnline can rebuild the list with the same restore state.
     */
    private var savedInstanceState : Parcelable? = null

    /**
     * Every re-setup of this view is aborted if a newer generation value is existing
     */
    internal var current: AtomicInteger = AtomicInteger(0)

    /**
     * Listeners get the assistent only after its style field holds the resolved design element id.
     */
    val signals = SimpleEvent.create(Signals::class.java)
    /**
     * Registered through a WeakReference on each adapter's signals, so this field is what keeps
     * the listener reachable while the fragment lives.
     */
    val styleSelected = object : StyleAdapter.Signals {
        override fun styleSelected(style: DTO) {
            // Maps the style back to its position in the current adapter and selects it there.
            with(adapter) {
                this?.select(this.position(style))
            }
        }

        override fun more() {
            redisplayIfOnline()
        }

        override fun stylePreview(style: DTO) {
        }
    }

    /**
     * Any selection change re-evaluates whether the next button may be enabled.
     */
    var onSelectionListener: SelectableRecyclerViewAdapter.SelectionListener = object : SelectableRecyclerViewAdapter.SelectionListener {
        override fun selected(positions: List<Int>) {
            updateBottomBar()
        }

        override fun deselected(positions: List<Int>) {
            updateBottomBar()
        }

        override fun allowedSelectionCount(): Int {
            return -2
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // Without a context no view is created at all.
        val ctx = context ?: return null
        val root = LinearLayout(ctx)

        // Animates the swap between loading view and style list that loading() does by changing
        // visibility.
        root.layoutTransition = LayoutTransition() //create the defaults
        root.orientation = LinearLayout.VERTICAL
        root.id = R.id.StyleSelectionFragment

        loadingView = LoadingView(ctx)
        controllerView = StyleSelectionControllerView(ctx)
        bottomBar = ViewButtonNavigationBottomBar(ctx)

        //setup restore scenario
        if (savedInstanceState != null) {
            // Display is rerun only when an assistent was saved; the same bundle then lets
            // initAdapter restore adapter and controller view state.
            if(savedInstanceState.containsKey("infoAssistent")) {
                val info = UtilBundle.unmarshallFrom(savedInstanceState, "infoAssistent", InfoAssistent::class.java)
                display(info, savedInstanceState)
            }
        }

        // Stays disabled until updateBottomBar sees at least one selected style.
        bottomBar.setNextButtonEnabled(false)
        bottomBar.setNextButtonClickListener {
            context?.apply {
                val assistent = infoAssistent

                // Nothing happens unless an assistent is set and the first selected position maps
                // to a style.
                if(assistent!=null)
                    adapter?.selected?.firstOrNull()?.let { firstSelected ->
                        adapter?.style(firstSelected)?.let { winStyle ->
                            val dlg = ProgressDialogOverlay(context!!)
                            dlg.setTitle(R.string.please_wait)
                            // The non-cancelable dialog blocks further input while the design id
                            // is resolved off the main thread.
                            dlg.setCancelable(false)
                            dlg.show()
                            Forked.fork {
                                try {
                                    // Looks up the article's template orientation, then the design
                                    // element id for the chosen style's DTId; the id is stored
                                    // before the signal is fired on the main thread.
                                    val templates = UtilDesignPreviews.getPreviewOrientation(this@apply, assistent.idArticle)
                                    val designId = UtilDesignPreviews.getDesignElementId(this@apply, templates, winStyle[DTId::class.java].get())
                                    assistent.style = designId
                                    main.runLater {
                                        dlg.dismiss()
                                        signals.styleSelected(assistent)
                                    }
                                } catch (th: Throwable) {
                                    // On failure the dialog is closed and no signal is sent; the
                                    // error is only logged.
                                    Log.e(StyleSelectionFragmentPhotobook::class.java, th)
                                    main.runLater { dlg.dismiss() }
                                }
                            }
                        }
                    }
            }
        }

        // Loading view and style list both get height 0 with weight 1; loading() keeps exactly one
        // of them visible, and a GONE child takes no space, so the visible one fills the space
        // above the bar.
        root.addView(
                loadingView,
                LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        1f
                )
        )
        root.addView(
                controllerView,
                LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        1f
                )
        )

        root.addView(
                bottomBar,
                LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
        )
        // The fragment starts in the loading state; a finished display run hides it.
        loading(true)
        return root
    }

    /**
     * Displays the current [InfoAssistent] again, but only if the internet is reachable.
     */
    private fun redisplayIfOnline() {
        // Uses the same lock as display, so the assistent and restore state are read consistently
        // with any display call.
        synchronized(this) {
            infoAssistent?.let { info ->
                val savedInstanceState = savedInstanceState
                // The internet check runs on the controller's worker thread; only when it passes
                // is display posted back to the view thread.
                controllerView.viewThreads.switchThread {
                    try {
                        GlobalErrorQueue.call(controllerView.context) {
                            UtilInternet.internetOrThrow()
                            controllerView.post {
                                display(info, savedInstanceState)
                            }
                        }
                    } catch (e: SocketException) {
                        //ignore
                    } catch (e: InterruptedException) {
                        //Ignore
                    }
                }
            }
        }
    }

    /**
     * A helper method which may be used to display a Layout from the outside.
     *
     * @param infoAssistent The [InfoAssistent] containing the selected photos, the article id and the category
     *             information
     */
    fun display(infoAssistent: InfoAssistent, savedInstanceState : Parcelable? = null) {
        // The whole setup runs under the fragment lock, so concurrent calls get distinct
        // generations in call order.
        synchronized(this) {
            loading(true)
            // Example: two quick calls get generations 1 and 2; the worker of call 1 then finds 2
            // in current and returns, so only call 2 reaches the views.
            val current = this.current.incrementAndGet()
            this.infoAssistent = infoAssistent
            this.savedInstanceState = savedInstanceState

            // The next button's subtext depends on whether photos were already chosen.
            if(infoAssistent.selectedPhotos.isNotEmpty()){
                bottomBar.setNextButtonSubText(controllerView.context.getText(R.string.book_button_to_number_of_pages))
            }else{
                bottomBar.setNextButtonSubText(controllerView.context.getText(R.string.book_button_to_overview))
            }

            // The check below drops this run before any network work if a newer display call came
            // in meanwhile.
            controllerView.viewThreads.switchThread {
                if (this.current.get() != current) {
                    //cancel if we have been set to another info meanwhile
                    return@switchThread
                }
                try {
                    GlobalErrorQueue.run(controllerView.context) {
                        initPrice(current)
                        initAdapter(current, savedInstanceState) //note: exception here is covered below
                    }
                } catch (th: Throwable) {
                    // Any failure in initPrice or initAdapter, including a non-Bundle
                    // savedInstanceState, falls back to an empty list flagged offline, so the
                    // loading view is always hidden.
                    //cancel if we have been set to another info meanwhile
                    if (this.current.get() != current) return@switchThread
                    initEmpty()
                }
            }
        }
    }

    /**
     * Runs on the worker thread and fetches price details synchronously; only applying them to the
     * bottom bar happens on the main thread.
     */
    internal fun initPrice(generation: Int) {
        try {
            val info: InfoAssistent = infoAssistent!!

            //setup price
            val ctx = context ?: return
            val priceDetails = UtilPhotobook.getPriceDetails(ctx, info.idArticle, null, info.refinementId)
            bottomBar.viewThreads.main(Runnable {
                //cancel if we have been set to another info meanwhile
                if (current.get() != generation) return@Runnable
                bottomBar.setInfoText(priceDetails.totalPrice)
                // The info icon is shown only when there is a price text.
                if (priceDetails.totalPrice.isNotEmpty())
                    bottomBar.showInfoIcon()

                bottomBar.setPopupView(priceDetails.getSimplePopupView(ctx))
                // Opens the price list restricted to the photobook category, with the assistent's
                // category.
                bottomBar.setPopupClickListener(View.OnClickListener {
                    PricelistActivity.launch(
                            ctx,
                            listOf(PriceListCategories.PHOTOBOOK),info.getCategory())
                })

            })
        } catch (e: InterruptedException) {
            Log.e(StyleSelectionFragmentPhotobook::class.java, e)
        }
    }

    /**
     * Picks online or offline previews from the current internet state; a failed result is thrown
     * to display, which falls back to initEmpty, unless a newer generation exists, in which case
     * this run just returns.
     */
    internal fun initAdapter(generation: Int, savedInstanceState: Parcelable?) {

        //setup adapter
        val info = infoAssistent!!
        val articleId = info.idArticle
        val styles = ArrayList<DTO>()

        val online = UtilInternet.isInternetAvailable()

        if (online) {
            val previews = UtilDesignPreviews.getOnlineDesignPreviews(context, articleId, null)
            if (!previews.isOk) {
                //cancel if we have been set to another info meanwhile
                if (current.get() != generation) return
                throw previews.asException()
            }
            for (i in 0 until previews.get().count) {
                val dtoContainer = previews.get().getDTO(i)
                // Containers without a DTO are skipped.
                if (dtoContainer.dto.isPresent) {
                    styles.add(dtoContainer.dto.get())
                }
            }
        } else {
            val offline = UtilDesignPreviews.getOfflineDesignPreviews(
                    controllerView.context,
                    articleId
            )
            if (!offline.isOk) {
                //cancel if we have been set to another info meanwhile
                if (current.get() != generation) return
                throw offline.asException()
            }
            for (i in 0 until offline.get().count) {
                val dtoContainer = offline.get().getDTO(i)
                if (dtoContainer.dto.isPresent) {
                    styles.add(dtoContainer.dto.get())
                }
            }
        }

        //sort the styles from highest to lowest rating
        styles.sortWith(Comparator { a: DTO, b: DTO ->
            compareValues(
                    b[DTRating::class.java].getOrDefault(0L),
                    a[DTRating::class.java].getOrDefault(0L)
            )
        })

        loader = createLoader()

        // The last argument is true when the styles came from the offline source.
        val styleAdapter = StyleAdapter(loader as StyleSelectionPreviewView.PreviewLoader, styles, !online)
        adapter = styleAdapter
        styleAdapter.onSelectionListener = onSelectionListener

        //setup restore scenario
        if (savedInstanceState != null) {
            // Adapter state is restored on the main thread from the bundle saved under
            // "styleAdapter".
            main.runLater { styleAdapter.restore((savedInstanceState as Bundle).getBundle("styleAdapter")) }
        }

        SimpleEvent.register(styleAdapter.signals, WeakReference(styleSelected))


        // The controller view state is restored before the adapter is shown, then the button state
        // reflects any restored selection.
        controllerView.post {

            //cancel if we have been set to another info meanwhile
            if (current.get() != generation) return@post


            if(savedInstanceState!=null) {
                (savedInstanceState as Bundle).getBundle("controllerView")?.let {
                    ViewState.restore(controllerView, it)
                }
            }
            controllerView.display(styleAdapter)

            updateBottomBar()
            loading(false)
        }
    }

    /**
     * Template orientation is looked up once per loader, synchronously on the calling thread.
     */
    private fun createLoader(): StyleSelectionPreviewView.PreviewLoader {

        val info = infoAssistent!!
        val articleId = info.idArticle

        val templates = UtilDesignPreviews.getPreviewOrientation(controllerView.context,articleId)

        // Preview id lookups run on a pool of four threads and are cached per style; only cache
        // reads and writes are locked, so lookups for different styles proceed in parallel.
        return object : StyleSelectionPreviewView.PreviewLoader {

            private val executor: ListeningExecutorService
            private val cache = LinkedHashMap<DTO, List<Id>>()

            init {
                executor = MoreExecutors.listeningDecorator(ForkedExecutorService(4, ThreadGroup("PreviewLoader")))
            }

            override fun loadPreviews(
                    context: Context,
                    style: DTO
            ): ListenableFuture<List<Id>> {
                return executor.submit(Callable<List<Id>> {
                    synchronized(cache) {
                        val cached = cache.get(style)
                        if (cached != null) {
                            return@Callable cached
                        }
                    }

                    val value = UtilDesignPreviews.getPreviewIds(context, templates, style)
                    synchronized(cache) { cache[style] = value }
                    value
                })

            }

        }
    }

    /**
     * Fallback shown when loading fails: an empty style list flagged as offline. It does no
     * generation check itself; display checks before calling it.
     */
    internal fun initEmpty() {
        val loader = createLoader()
        this.loader = loader
        val styleAdapter = StyleAdapter(loader, emptyList(), true)
        adapter = styleAdapter
        styleAdapter.onSelectionListener = onSelectionListener
        SimpleEvent.register(styleAdapter.signals, WeakReference(styleSelected))
        controllerView.post {
            controllerView.display(styleAdapter)
            updateBottomBar()
            loading(false)
        }
    }

    /**
     * True shows the loading view and removes the list from layout; false does the reverse.
     */
    private fun loading(b: Boolean) {
        if (b) {
            loadingView.show()
            controllerView.visibility = View.GONE
        } else {
            controllerView.visibility = View.VISIBLE
            loadingView.hide()
        }
    }

    /**
     * The next button is enabled only with at least one selected style; without an adapter the
     * button keeps its state.
     */
    fun updateBottomBar(){
        adapter?.let { bottomBar.setNextButtonEnabled(it.selectedCount > 0) }
    }
    /**
     * Keys written here are the ones onCreateView and initAdapter read back; the controller view
     * state is always stored.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        if(infoAssistent!=null)
            UtilBundle.marshallInto(outState, "infoAssistent", infoAssistent!!)
        if(adapter!=null)
            outState.putBundle("styleAdapter", adapter?.save())

        val controllerViewBundle = ViewState.save(controllerView)
        outState.putBundle("controllerView", controllerViewBundle)
    }

    /**
     * Fired once per successful next-button flow, on the main thread.
     */
    interface Signals {
        fun styleSelected(infoAssistent: InfoAssistent)
    }
}
