/*
 * Shows a grid of designs for one InfoCard and reports the chosen design through signals when the
 * next button is pressed. display() stores the card, then a background task loads the price into
 * the bottom bar and the style list into a StyleAdapter, and posts the results back to the views.
 * A shared AtomicInteger stamps each display() call so that results from an older call are
 * dropped. onCreateView must run before display(), because display() touches the lateinit views.
 * The chosen style, the adapter state and the view state go through the Bundle keys written in
 * onSaveInstanceState.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.design_chooser

import android.content.res.Configuration
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager

import de.brilaro.android.core.concurrent.main
import de.brilaro.android.sourcemanager.ISourceManager
import de.brilaro.android.sourcemanager.SM
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.maic.views.detail.SelectableRecyclerViewAdapter
import de.brilaro.cewe.applib.core.ui.task.styleselection.StyleAdapter
import de.brilaro.cewe.applib.core.ui.task.styleselection.StyleSelectionControllerView
import de.brilaro.cewe.applib.core.ui.task.styleselection.StyleSelectionPreviewOverlay
import de.brilaro.cewe.applib.core.ui.task.styleselection.StyleSelectionPreviewView
import de.brilaro.cewe.applib.core.ui.views.LoadingView
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PricelistActivity
import de.brilaro.cewe.applib.core.utils.viewThreads
import de.brilaro.cewe.applib.core.utils.DesignCategory
import de.brilaro.cewe.applib.core.utils.SimpleEvent
import de.brilaro.cewe.applib.core.utils.UtilInternet
import de.brilaro.cewe.applib_book.assistent.photobook.StyleSelectionFragmentPhotobook
import de.brilaro.cewe.cewefotowelt.R
import de.brilaro.cewe.resources.ArticleCategory
import de.brilaro.cewe.xtci.EntityNotFoundException
import de.brilaro.cewe.xtci.model.Article
import de.brilaro.core.log.Log
import de.brilaro.dsError.GlobalErrorQueue
import de.brilaro.view_utils.ViewState

import java.io.Serializable
import java.lang.ref.WeakReference
import java.net.SocketException
import java.util.concurrent.atomic.AtomicInteger

import std.datasource.DS
import std.datasource.DTO
import std.datasource.abstractions.dao.DTId
import std.datasource.abstractions.dao.Id

class StyleSelectionFragmentCard : Fragment() {
    /**
     * This interface defines the signals to be used with a SimpleEvent.
     */
    interface Signals {
        /** This method is called, if the user selects a design.  */
        fun styleSelected(infoCard: InfoCard?, designDefinition: Id?)
    }

    /**
     * Request counter: display() increments it and each background step compares its captured id.
     * For example, calls yielding ids 1 and 2 leave current at 2, so any work for id 1 that
     * finishes later returns without touching the views.
     */
    var current = AtomicInteger(0)
    /**
     * Dispatcher built by SimpleEvent.create; calling styleSelected on it notifies listeners
     * registered for Signals.
     */
    val signals: Signals = SimpleEvent.create<Signals>(Signals::class.java)
    /**
     * Last state passed to display(), reused by redisplayIfOnline so a retry restores the same
     * selection.
     */
    private var savedInstanceState: Parcelable? = null

    lateinit var controllerView: StyleSelectionControllerView
    private var infoCard: InfoCard? = null
    private var adapter: StyleAdapter? = null
    private var loader: StyleSelectionPreviewView.PreviewLoader? = null
    lateinit var bottomBar: ViewButtonNavigationBottomBar
    lateinit var loadingView: LoadingView
    /**
     * Adapter signals are registered through a WeakReference, so holding this object in a field
     * keeps it reachable while the fragment lives.
     */
    val styleSelected: StyleAdapter.Signals = object : StyleAdapter.Signals {
        override fun styleSelected(style: DTO) {
            adapter?.select(adapter!!.position(style))
        }

        override fun stylePreview(style: DTO) {
            val context = this@StyleSelectionFragmentCard.context
            if (context != null) {
                loader?.let {
                    // A preview opens only once initAdapter or initEmpty has created the loader.
                    StyleSelectionPreviewOverlay(context).show(it,style)
                }
            }
        }

        override fun more() {
            redisplayIfOnline()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without an attached context no view is created.
        val context = context ?: return null
        val view = LinearLayout(context)
        view.orientation = LinearLayout.VERTICAL
        view.id = R.id.StyleSelectionFragment
        loadingView = LoadingView(context)
        controllerView = StyleSelectionControllerView(context)
        controllerView.gridLayoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Explanation items always take 2 spans; other items take 1 span in landscape and
                // 2 otherwise.
                if (adapter != null && adapter!!.FEATURE_EXPLANATION == adapter!!.getItemViewType(position)) {
                    return 2
                }
                return if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 1 else 2
            }
        })
        bottomBar = ViewButtonNavigationBottomBar(context)
        // Stays disabled until updateBottomBar sees a selection.
        bottomBar.setNextButtonEnabled(false)
        // On recreation the saved card is reloaded with the whole bundle, so initAdapter can
        // restore the adapter and controller state.
        if (savedInstanceState != null && savedInstanceState.containsKey("infoCard")) {
            display(savedInstanceState.getSerializable("infoCard") as InfoCard, savedInstanceState)
        }
        bottomBar.setNextButtonClickListener {
            val infoCard = infoCard ?: return@setNextButtonClickListener
            val adapter = adapter ?: return@setNextButtonClickListener
            val selected = adapter.selected ?: return@setNextButtonClickListener
            // Only the first selected position is used; any missing piece makes the click do
            // nothing.
            val selectedPosition = selected.firstOrNull() as? Int ?: return@setNextButtonClickListener
            val selectedStyle = adapter.style(selectedPosition) ?: return@setNextButtonClickListener
            // Sends the DTId of the style, which initAdapter made sure every listed style has.
            signals.styleSelected(infoCard, selectedStyle.get(DTId::class.java).get())
        }
        // Both views get weight 1, but loading() hides one of them, so the visible one fills the
        // height above the bottom bar.
        view.addView(loadingView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        view.addView(controllerView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        view.addView(bottomBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        loading(true)
        return view
    }

    /**
     * If the user manually triggers to retry to download some data and we are online this will automatically update the display.
     */
    private fun redisplayIfOnline() {
        synchronized(this) {
            // Does nothing if display() has never run.
            val card = infoCard ?: return
            val inst = savedInstanceState
            // The connectivity check runs through switchThread, and display() is posted back to
            // the controller view.
            controllerView.viewThreads.switchThread {
                try {
                    GlobalErrorQueue.call<Boolean>(context, {
                        // this will raise a SocketException if offline
                        UtilInternet.internetOrThrow()
                        controllerView.post { display(card, inst) }
                    })
                } catch (ignored: SocketException) {
                }
            }
        }
    }

    /**
     * Displays the given data eventually using a cached output. All data is initialized in the background.
     */
    fun display(infoCard: InfoCard, savedInstanceState: Parcelable? = null) {
        loading(true)
        // The id is taken and the card stored before the background task starts, so that task and
        // any later call see the new values.
        val requestId = current.incrementAndGet()
        this.infoCard = infoCard
        this.savedInstanceState = savedInstanceState
        controllerView.viewThreads.switchThread {
            // Skips the work if a newer display() call arrived before this task started.
            if (current.get() != requestId) return@switchThread
            try {
                // Price and styles load in order on the same task; any throwable drops to the
                // empty list, but only while this request is still current.
                GlobalErrorQueue.run(context) {
                    initPrice(requestId)
                    initAdapter(requestId, savedInstanceState)
                }
            } catch (e: Throwable) {
                // fall back to an empty style list if loading failed
                if (current.get() == requestId) initEmpty()
            }
        }
    }

    private fun initPrice(requestId: Int) {
        try {
            val articleNr = infoCard!!.articleNr
            val context = context ?: return
            // Runs on the background thread; only the view updates below go to main.
            val details = UtilPriceDetailsCard.getPriceDetails(context, articleNr, infoCard!!.designCategory)
            bottomBar.viewThreads.main {
                if (current.get() != requestId) {
                    // another request came in between, therefore this result is obsolete
                    return@main
                }
                bottomBar.setInfoText(details.totalPrice)
                // The info icon appears only when there is a price text.
                if (details.totalPrice.isNotEmpty())
                    bottomBar.showInfoIcon()
                bottomBar.setPopupText(details.getPopupText(context))
                bottomBar.setPopupClickListener(View.OnClickListener {
                    // Opens the price list on the cards category.
                    PricelistActivity.launch(context,listOf(PriceListCategories.CARDS),ArticleCategory.GreetingCard)
                })
            }
        } catch (e: InterruptedException) {
            // Only interruption is logged here; other exceptions reach display()'s catch and lead
            // to initEmpty.
            Log.e(StyleSelectionFragmentPhotobook::class.java, e)
        }
    }

    private fun initAdapter(requestId: Int, savedInstanceState: Parcelable?) {
        val infoCard = infoCard!!
        val styles = mutableListOf<DTO>()
        var article: Article
        try {
            val ceweResources = AbsApplicationCewe.getCeweResources(context)
            article = ceweResources.articleProvider.getArticleById(infoCard.articleNr)
        } catch (e: EntityNotFoundException) {
            // An unknown article number becomes an exception that display() turns into an empty
            // list.
            throw RuntimeException("The selected article is not supported!")
        }
        // Lists the assets of the "SourceOnlineAssets" source under an id built from that source's
        // data source id, the card's design category id and the article type.
        val allStyles = DS
            .list((SM
                .get()
                .getSourceBySourceId("SourceOnlineAssets")
                .get() as ISourceManager.ISource)
                .dataSource,
                Id.create((SM.get().getSourceBySourceId("SourceOnlineAssets").get() as ISourceManager.ISource).dataSource.id, infoCard.designCategory.id, article.type))

        if (allStyles.isOk) {
            for (o in allStyles.get()) {
                // Entries without a DTId are dropped, since the next button needs one.
                if (o.getAbstraction(DTId::class.java).isOk) {
                    styles.add(o)
                }
            }
        } else {
            // A failed list is rethrown only for the current request; a stale request just stops.
            if (current.get() == requestId) {
                throw allStyles.asException()
            } else {
                return
            }
        }
        loader = createLoader()
        val styleAdapter = StyleAdapter(loader!!, styles, false, true)
        styleAdapter.onSelectionListener = onSelectionListener
        if (savedInstanceState != null) {
            // The adapter selection is restored in a later main-thread pass from the
            // "styleAdapter" sub-bundle.
            main.runLater { styleAdapter.restore((savedInstanceState as Bundle).getBundle("styleAdapter")) }
        }
        SimpleEvent.register(styleAdapter.signals, WeakReference(styleSelected))

        controllerView.post {
            // The adapter field is set here, on the view's thread, only if no newer request
            // replaced this one.
            if (current.get() != requestId) {
                // another request came in between, therefore this result is obsolete
                return@post
            }
            adapter = styleAdapter
            if (savedInstanceState != null) {
                // Scroll and view state come from the "controllerView" sub-bundle.
                val state = (savedInstanceState as Bundle).getBundle("controllerView")
                if (state != null) {
                    ViewState.restore(controllerView, state)
                }
            }
            controllerView.display(styleAdapter)
            updateBottomBar()
            loading(false)
        }
    }

    private fun createLoader(): StyleSelectionPreviewView.PreviewLoader {
        return DefaultPreviewLoader()
    }

    /**
     * Fallback after a failed load: shows an adapter with no styles. display() calls it only while
     * the failed request is still current.
     */
    private fun initEmpty() {
        loader = createLoader()
        val styleAdapter = StyleAdapter(loader!!, emptyList(), true, true)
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
     * Exactly one of the loading view and the style grid is visible at a time.
     */
    private fun loading(loading: Boolean) {
        if (loading) {
            loadingView.show()
            controllerView.visibility = View.GONE
        } else {
            controllerView.visibility = View.VISIBLE
            loadingView.hide()
        }
    }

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

    /**
     * Next is enabled only with at least one selected style; before an adapter exists this does
     * nothing.
     */
    fun updateBottomBar() {
        adapter?.let {
            bottomBar.setNextButtonEnabled(it.selectedCount > 0)
        }
    }

    /**
     * Writes the keys that onCreateView and initAdapter read back: "infoCard", "styleAdapter" and
     * "controllerView".
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (infoCard != null) {
            outState.putSerializable("infoCard", infoCard)
        }
        if (adapter != null) {
            outState.putBundle("styleAdapter", adapter!!.save())
        }
        outState.putBundle("controllerView", ViewState.save(controllerView))
    }

    /**
     * Serializable so it can be stored in the Bundle; without arguments it defaults to article 0
     * and a new DesignCategory.
     */
    data class InfoCard @JvmOverloads constructor(val articleNr: Int=0, val designCategory: DesignCategory = DesignCategory()): Serializable
}
