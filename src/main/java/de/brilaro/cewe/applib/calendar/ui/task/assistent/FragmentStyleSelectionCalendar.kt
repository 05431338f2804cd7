/*
 * Lets the user pick a calendar style for an article and then fires that choice outward. display
 * loads the styles off the main thread, and displayModel wraps them in an AdapterStyleCalendar
 * shown by the controller view. The bottom bar shows the price of the chosen style and sends the
 * choice through signals when Next is tapped. Every step that needs the adapter reaches it only
 * through adapterHolder.then: the adapter's own signals, the Next button, price updates, and
 * saving or restoring state. If loading fails, a retry view replaces the grid, and articleId plus
 * the adapter state are saved so the styles reload after recreation.
 */
package de.brilaro.cewe.applib.calendar.ui.task.assistent

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import de.brilaro.android.core.concurrent.main
import de.brilaro.cewe.applib.calendar.ui.task.util.UtilPriceDetailsCalendar
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.maic.views.detail.SelectableRecyclerViewAdapter
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PricelistActivity
import de.brilaro.cewe.applib.core.ui.task.styleselection.StyleSelectionControllerView
import de.brilaro.cewe.applib.core.ui.views.LoadingView
import de.brilaro.cewe.applib.core.ui.views.RetryView
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar
import de.brilaro.cewe.applib.core.utils.SimpleEvent
import de.brilaro.cewe.applib.core.utils.viewThreads
import de.brilaro.cewe.resources.ArticleCategory
import de.brilaro.core.concurrent.TriggerValue
import de.brilaro.dsError.GlobalErrorQueue
import de.brilaro.uni_image.IOBinding
import de.brilaro.view_utils.ViewState
import java.lang.ref.WeakReference

class FragmentStyleSelectionCalendar : Fragment() {
    var articleId: Int? = null

    lateinit var controllerView: StyleSelectionControllerView
    /**
     * The only route to the current adapter is then; displayModel swaps in each new adapter with
     * reset followed by set.
     */
    private var adapterHolder = TriggerValue<AdapterStyleCalendar>(main::ran)
    /**
     * This is the outgoing event; the Next button calls styleSelected on it with the chosen model.
     */
    val signals: SignalsStyleCalendar = SimpleEvent.create(SignalsStyleCalendar::class.java)

    lateinit var loadingView: LoadingView
    lateinit var retryView: RetryView
    lateinit var bottomBar: ViewButtonNavigationBottomBar

    /**
     * It is registered weakly on each adapter's signals in displayModel; a style reported by the
     * adapter is mapped back to its position and selected there.
     */
    val styleSelected: SignalsStyleCalendar = object : SignalsStyleCalendar {
        override fun styleSelected(style: ModelStyleCalendar) {
            adapterHolder.then { adapter -> adapter.select(adapter.position(style)) }
        }
    }
    /**
     * Any selection change refreshes both the Next button state and the price shown in the bottom
     * bar.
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

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a context no view is built and null is returned.
        val ctx = context ?: return null
        val rootView = LinearLayout(ctx).also {
            it.orientation = LinearLayout.VERTICAL
            it.id = R.id.StyleSelectionFragment
        }

        loadingView = LoadingView(ctx)
        retryView = RetryView(ctx)
        controllerView = StyleSelectionControllerView(ctx)
        bottomBar = ViewButtonNavigationBottomBar(ctx).also {
            // Next stays disabled until updateBottomBar sees at least one selected style.
            it.setNextButtonEnabled(false)
            it.setNextButtonSubText(ctx.getString(de.brilaro.cewe.applib.calendar.R.string.button_to_startmonth_selection))
            it.setNextButtonClickListener {
                // Only the first selected position is used; with nothing selected or no model at
                // that position, the tap does nothing.
                adapterHolder.then { adapter ->
                    val selected = adapter?.selected
                    val index = selected?.firstOrNull()
                    if (index == null)
                        return@then
                    val style = adapter.model(index) ?: return@then
                    signals.styleSelected(style)
                }
            }
        }

        // The loading, grid and retry views share the free height by weight 1 each, and the bottom
        // bar keeps its wrap_content height underneath.
        rootView.addView(loadingView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        rootView.addView(controllerView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        rootView.addView(retryView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        rootView.addView(bottomBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        savedInstanceState?.also {
            // getInt gives 0 for a missing key, so 0 counts as no saved article; an article id of
            // 0 would not be reloaded.
            val preSelected = it.getInt("articleId").takeIf { articleId -> articleId != 0 }
            preSelected?.also {
                // This is posted because the fragment's view is still null inside onCreateView,
                // and display loads nothing without it.
                rootView.post { this.display(it) }
            }
            // The saved selection state is applied to whichever adapter the holder hands to then,
            // after the reload publishes one.
            it.getBundle("adapter")?.also { adapterState ->
                adapterHolder.then { adapter ->
                    adapter.restore(adapterState)
                }
            }
        }

        // The screen starts in the loading state with the grid hidden until a load finishes.
        loading(true)
        return rootView
    }

    /**
     * This resets the UI to loading on the calling thread, fetches the styles and a preview
     * IOBinding on another thread, and posts the result to displayModel.
     */
    fun display(articleId: Int) {
        val ctx = context ?: return
        retryView.visibility = View.GONE
        controllerView.visibility = View.VISIBLE
        loading(true)
        this.articleId = articleId
        // With no view, articleId is still stored but no load starts, so loading stays shown.
        view?.let {
            it.viewThreads.switchThreadIgnoreInterrupt {
                try {
                    GlobalErrorQueue.run(ctx) {
                        val model = UtilStyleCalendar.getStyles(ctx, articleId)
                        val ioBinding = DLPDesignPreviewIOBinding(AbsApplicationCewe.getCeweResources(ctx).dlcManager.dlp)
                        controllerView.post {
                            displayModel(model, ioBinding)
                        }
                    }
                } catch (e: Throwable) {
                    // Any throwable from the load switches the screen to the retry view for the
                    // same article, on the main thread.
                    it.viewThreads.main { displayReconnectOption(articleId) }
                }
            }
        }
    }

    private fun displayReconnectOption(articleId: Int) {
        loading(false)
        controllerView.visibility = View.GONE
        retryView.visibility = View.VISIBLE
        // Tapping retry calls display again with the same id, restarting the whole load.
        retryView.attachListenerToRetryIcon(View.OnClickListener { this.display(articleId) })
    }

    private fun displayModel(model: List<ModelStyleCalendar>, ioBinding: IOBinding) {
        val ctx = context ?: return
        val adapter = AdapterStyleCalendar(ctx, model, ioBinding)

        adapter.onSelectionListener = onSelectionListener

        // The adapter's signals hold the listener only through a WeakReference; the styleSelected
        // field is what keeps it reachable.
        SimpleEvent.register(adapter.signals, WeakReference(this.styleSelected))

        // The previous adapter is dropped before the new one is published to then callbacks.
        adapterHolder.reset()
        adapterHolder.set(adapter)
        controllerView.display(adapter)
        updateBottomBar()
        loading(false)
        // The lookup is read from the current configuration on every call: an item takes 1 span in
        // landscape and 2 otherwise, so portrait items are twice as wide relative to the grid's
        // span count.
        controllerView.gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                    1 else 2
            }
        }
    }

    private fun loading(show: Boolean) {
        if (show) {
            loadingView.show()
            controllerView.visibility = View.GONE
        } else {
            controllerView.visibility = View.VISIBLE
            loadingView.hide()
        }
    }

    /**
     * Next is enabled when selectedCount is above 0; the price is looked up only when there is
     * both a selection and an articleId.
     */
    fun updateBottomBar() {
        val ctx = context ?: return
        adapterHolder.then { adapter ->
            bottomBar.setNextButtonEnabled(adapter.selectedCount > 0)
            val selectedStyle = adapter.selected.firstOrNull() ?: return@then
            val articleId = articleId ?: return@then
            // adapter.styles is indexed by the first selected position, and the price is computed
            // before the UI updates are posted.
            val priceDetails = UtilPriceDetailsCalendar.getPriceDetails(ctx, articleId, adapter.styles[selectedStyle])
            controllerView.post {
                bottomBar.showInfoIcon()
                bottomBar.setInfoText(priceDetails.totalPrice)
                bottomBar.setPopupView(priceDetails.getSimplePopupView(ctx))
                bottomBar.setPopupClickListener(View.OnClickListener {
                    // The price-list link opens the calendar category regardless of which style is
                    // selected.
                    PricelistActivity.launch(ctx, listOf(PriceListCategories.CALENDAR), ArticleCategory.Calendar)
                })
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        articleId?.also {
            // This is written only when set, which matches the 0 check on restore.
            outState.putInt("articleId", it)
        }

        outState.putBundle("controllerView", ViewState.save(controllerView))
        // Adapter state is put into outState from the then callback, so it depends on the holder
        // handing out an adapter.
        adapterHolder.then {
            val adapterState = it.save()
            outState.putBundle("adapter", adapterState)
        }
    }
}
