/*
 * A FrameLayout screen for a phone case project. It inflates its layout, sets up the bottom bar
 * with a cart icon and a price disclaimer popup, and animates the edit button when the controller
 * moves forward. setModel renders the case's first group into the texture view and, on a
 * background job, reads the name, subtitle and price, posting the text updates to the main thread.
 * It also wires click listeners for edit and next, which open the editor or start an order. Every
 * one of these listeners goes through the single shared debounceLock.
 */
package de.brilaro.applib_mobilecase.mobilecase_overview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import de.brilaro.android.core.ui.lifecycle.UIStates
import de.brilaro.android.core.utils.UtilOrientation
import de.brilaro.android.sourcemanager.SourceManager
import de.brilaro.applib_mobilecase.R
import de.brilaro.applib_mobilecase.model.state.CaseStateProjectExisting
import de.brilaro.cewe.applib.core.ui.UIController
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics
import de.brilaro.cewe.applib.core.ui.task.editor_new.ActivityEditor
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories
import de.brilaro.cewe.applib.core.ui.views.editor.FadeoutButtonEditOverview
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar
import de.brilaro.cewe.applib.core.utils.viewThreads
import de.brilaro.cewe.applib.core.utils.DebounceLock
import de.brilaro.cewe.cases.CWProjectCase
import de.brilaro.cewe.grendelppm.TextureViewWidget
import de.brilaro.cewe.grendelppm.context.decoder.ImageInputDecoder
import de.brilaro.cewe.grendelppm.context.style.RenderMode
import de.brilaro.cewe.grendelppm.widget.WidgetGroup
import de.brilaro.cewe.grendelppm.widget.WidgetProject
import de.brilaro.cewe.wdyppm.v1.Group
import de.brilaro.core.concurrent.Forked

import std.datasource.DataSourcePool
import std.datasource.VFS

class ViewMobileCaseOverview(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    private val navigationBar: ViewButtonNavigationBottomBar
    private val controller: UIController<*> = UIController.getInstance(context)
    internal val debounceLock = DebounceLock()

    /**
     * Computed on each read, so the result follows the orientation at that moment: landscape gets
     * the full disclaimer, portrait the short one.
     */
    internal val disclaimerText: String
        get() = if (UtilOrientation.isDeviceInLandscapeMode(context)) {
            PriceDisclaimer.getPriceDisclaimer(context, PriceDisclaimer.DisclaimerType.NORMAL, true)
        } else {
            PriceDisclaimer.getShortDisclaimer(context, PriceDisclaimer.DisclaimerType.NORMAL, true)
        }

    init {
        View.inflate(context, R.layout.mobile_case_overview_layout, this)
        navigationBar = findViewById(R.id.mco_navigation_bar)
        navigationBar.showInfoIcon()
        navigationBar.setNextButtonIcon(R.drawable.ico_common_cart_add)
        // the cart icon's word beside it
        navigationBar.findViewById<TextView>(R.id.next_button_icon_word).setText(R.string.cart)

        // Until setModel runs, the popup shows only the disclaimer, with no price in front of it.
        setPopupText(disclaimerText)
        setPopupClickListener {
            // Opens the price list going forward, with the first article category of MOBILECASE
            // preselected.
            ProjectSpecifics.switchToUISPriceList(
                UIStates.UIDirection.Forward, controller, "", controller
                    .priceListCategoriesForStandardSideMenu, PriceListCategories.MOBILECASE.articleCategories[0], null
            )
        }

        if (controller.isGoingForward) {
            val editBtn: FadeoutButtonEditOverview = findViewById(R.id.mco_preview_edit_button)
            editBtn.startAnimation()
            // Reuses the button's animation object, so the word fades together with the button.
            findViewById<View>(R.id.mco_preview_edit_word).startAnimation(editBtn.animation)
        }
    }

    fun setPopupClickListener(listener: (v: View) -> Unit) {
        setPopupClickListener(OnClickListener(listener))
    }

    fun setPopupClickListener(listener: OnClickListener) {
        navigationBar.setPopupClickListener(listener)
    }

    fun setPopupText(popupText: String) {
        navigationBar.setPopupHtmlText(popupText)
    }

    fun setDeviceText(deviceText: String) {
        navigationBar.setInfoText(deviceText)
    }

    /**
     * Each wrapper passes the click to tryDebounced with 500. Because all wrappers share one
     * debounceLock, the edit views and the next button compete for the same lock.
     */
    private fun debounced(listener: (v: View) -> Unit): (v: View) -> Unit {
        return { v: View -> debounceLock.tryDebounced(500, Runnable { listener(v) }) }
    }

    /**
     * The render view, the button and its word each get their own wrapper, but all three share the
     * lock.
     */
    fun setDebouncedEditClickListener(listener: (v: View) -> Unit) {
        val editView: TextureViewWidget = findViewById(R.id.mco_preview_render_view)
        editView.setOnClickListener(debounced(listener))

        val editBtn: ImageView = findViewById(R.id.mco_preview_edit_button)
        editBtn.setOnClickListener(debounced(listener))
        // the button's word edits as the button does
        findViewById<View>(R.id.mco_preview_edit_word).setOnClickListener(debounced(listener))
    }

    fun setDebouncedNextClickListener(listener: (v: View) -> Unit) {
        navigationBar.setNextButtonClickListener(debounced(listener))
    }

    fun setPreview(cwProjectCase: CWProjectCase) {
        // Merges the global source pool with the case's own pool, so the decoder can resolve
        // images from either; the cache is set before any decoding.
        val pool: DataSourcePool = DataSourcePool.merge(SourceManager.getDSP(), cwProjectCase.dsPool)
        pool.setCache(VFS.getCache())

        val widget: TextureViewWidget = findViewById(R.id.mco_preview_render_view)
        val decoder = ImageInputDecoder(pool)
        val renderMode: RenderMode = RenderMode.preview
        // Only the first group is rendered. first() throws if the model has no groups, and the
        // cast throws if that group is not a Group.
        val first = cwProjectCase.model.get().groups.first()
        val group = WidgetGroup(first as Group)
        val widgetProject = WidgetProject(decoder, renderMode, group)

        widget.renderWidget(widgetProject)
    }

    fun setModel(model: CaseStateProjectExisting) {
        // The preview and the texts are gathered in a job off the main thread. Only the text
        // setters are posted back to the main thread.
        this.viewThreads.switchThreadIgnoreInterrupt(object : Forked.Job {
            override fun run() {
                val context = getContext()
                setPreview(model.getCWProject(context))

                val nameText: String = model.getCombinedCategoryVariantTitle(context)
                val priceText: String = model.getForDeviceSubtitle(context)
                // The device text and the price popup are posted as two separate runnables, so the
                // name can appear before the price.
                this@ViewMobileCaseOverview.viewThreads.main(object : Runnable {
                    override fun run() {
                        setDeviceText("$nameText\n$priceText")
                    }
                })

                val price = model.getPrice(context)
                this@ViewMobileCaseOverview.viewThreads.main(object : Runnable {
                    override fun run() {
                        // The price goes before the disclaimer, separated by HTML breaks, because
                        // the popup takes HTML text. disclaimerText is read when this runnable
                        // runs.
                        setPopupText("$price<br><br>$disclaimerText")
                    }
                })
            }
        })

        // These listeners are set at once, before the background job has finished.
        setDebouncedEditClickListener {
            ActivityEditor.startActivity(context, model.projectId)
        }

        setDebouncedNextClickListener {
            // The order runs in a forked job. Its callback opens the editor for the same project
            // id.
            Forked.forkRunIgnoreInterrupt(object : Forked.Job {
                override fun run() {
                    val context: Context = getContext()
                    model.order(context) {
                        ActivityEditor.startActivity(context, model.projectId)
                    }
                }
            })
        }
    }
}
