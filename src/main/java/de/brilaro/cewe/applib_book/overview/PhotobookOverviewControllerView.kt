/*
 * Shows a photobook project as a page overview with the total price and an order button in the
 * bottom bar. display loads the working project on a background thread, fixes the page count,
 * starts a forked price job, then gives the overview a copy of the model and reveals the content
 * once the overview's initCondition fires. Page moves from the adapter go through
 * internalMoveGroup, which edits and saves the live model and then pushes a fresh copy to the
 * overview. Price popup clicks launch the config activity, whose result comes back through
 * onActivityResult and triggers a new display. Saved instance state keeps the project id and
 * launch tag, so after recreation the view either reattaches the activity listener or reloads.
 */
package de.brilaro.cewe.applib_book.overview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.annotation.MainThread
import de.brilaro.android.core.concurrent.main
import de.brilaro.android.core.ui.TextRes
import de.brilaro.android.core.ui.dialogs.Dlg
import de.brilaro.android.core.ui.dialogs.OnClickListener
import de.brilaro.android.core.ui.dialogs.WaitingDialog
import de.brilaro.android.sourcemanager.SM
import de.brilaro.cewe.applib.book.R
import de.brilaro.cewe.applib.book.databinding.PhotobookOverviewControllerViewBinding
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.ui.UIController
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PricelistActivity
import de.brilaro.cewe.applib.core.utils.ActivityLauncherFragment
import de.brilaro.cewe.applib.core.utils.SimpleEvent
import de.brilaro.cewe.applib.core.utils.UtilProject
import de.brilaro.cewe.applib.core.utils.viewThreads
import de.brilaro.cewe.applib_book.PricePopup.BookPricePopupWithConfiguration
import de.brilaro.cewe.applib_book.PricePopup.PhotobookPricePopupView
import de.brilaro.cewe.applib_book.assistent.config.PhotobookConfigActivity
import de.brilaro.cewe.applib_book.assistent.config.PhotobookConfigOverview
import de.brilaro.cewe.applib_book.utils.UtilPhotobook
import de.brilaro.cewe.book.BookEditor
import de.brilaro.cewe.book.CWProjectBook
import de.brilaro.cewe.book.ProjectDocumentBook
import de.brilaro.cewe.project.CWProject
import de.brilaro.cewe.wdyppm.v1.GroupId
import de.brilaro.core.collections.Arrays
import de.brilaro.core.concurrent.Forked
import de.brilaro.core.concurrent.ThreadUtils
import de.brilaro.core.concurrent.TriggerCondition
import de.brilaro.dsError.GlobalErrorQueue
import de.brilaro.view_utils.ViewState
import std.Procedure
import std.datasource.DataSourcePool
import std.datasource.VFS
import java.lang.ref.WeakReference

/**
 * This class is responsible for creating the View that displays whole preview of all the pages, Price and the checkout button.
 */
@SuppressLint("ViewConstructor")
class PhotobookOverviewControllerView : FrameLayout {
    /**
     * Tag of the config activity currently running through ActivityLauncherFragment. It is cleared
     * in onActivityResult and saved so that onRestoreInstanceState can reattach the result
     * listener instead of reloading.
     */
    private var launchTag: String? = null
    /**
     * Handle of the latest price job. Each display passes the previous handle to
     * ThreadUtils.switchThreadIgnoreInterrupt together with the new job.
     */
    private var priceCalc: Thread? = null

    private var currentMovingOld: Pair<Int, GroupId>? = null
    private var currentMovingTarget: Pair<Int, GroupId>? = null

    /**
     * Runs its callbacks on the main thread. It is signaled at the end of the background part of a
     * successful display, and onActivityResult checks isSignaled to decide whether a display is
     * still needed.
     */
    private val initCondition = TriggerCondition { main.runNow(it) }
    private val movingLock = Any()
    /**
     * Inflated with attachToRoot set to true, so the layout becomes this view's child. The spinner
     * shows from the start until display reveals the content.
     */
    private val binding = PhotobookOverviewControllerViewBinding.inflate(LayoutInflater.from(context), this, true).also {
        it.loadingView.show()

        // triggered if user clicks on checkout/order button
        it.bottomBar.setNextButtonClickListener { v ->
            WaitingDialog.forProgressRunnable(context, false, null) { onProgressWithCancel ->
                val newproject = AbsApplicationCewe.getOrLoadWorkingProject(context, projectId)
                // The project check runs inside the waiting dialog and reports progress through
                // the cancel-aware callback. Its issues are then shown on the main thread, where
                // the user can jump to an issue or confirm the order.
                val projectCheck = ProjectSpecifics.getProjectCheck(context, newproject)
                val issues: List<Issue> = projectCheck.check(onProgressWithCancel)

                val userPicksAnIssue = Procedure<List<Issue>> {
                    // Opens the editor at the group of the first issue in the list. The !! throws
                    // if projectId or that groupId is null.
                    openEditorAction?.invoke(projectId!!, it.first().groupId!!)
                }

                main.runNow(Runnable {
                    UtilProject.showProjectCheck(context, issues, newproject, userPicksAnIssue, Runnable {
                        // Ordering goes to whoever listens on signals; this view does not place
                        // the order itself.
                        signals.orderProject(projectId!!)
                    }, Runnable {

                    })
                })
            }
        }
        it.bottomBar.setNextButtonIcon(R.drawable.ico_common_cart_add)
        it.bottomBar.setInfoIcon(R.drawable.ic_ico_menu_settings)
        // The info button shows or hides the price popup. It does nothing until a price without
        // error has been computed.
        it.bottomBar.setInfoClickListener {
            togglePricePopup()
        }

        it.photobookOverview.projectActions = (object : PhotobookOverviewRecyclerViewAdapter.ProjectActions {
            override fun openEditor(groupId: GroupId) {
                projectId?.let {
                    // Set so that, if the view is recreated after the editor returns,
                    // onRestoreInstanceState reloads with the project's active group instead of
                    // the cover.
                    restoreActiveGroupFromProject = true
                    openEditorAction?.invoke(it, groupId)
                }
            }

            override fun movePage(from: GroupId, target: GroupId, onDone: Runnable) {
                internalMoveGroup(from, target, onDone)
            }
        })
    }
    private var pricePopup: BookPricePopupWithConfiguration? = null
    private var projectId: String? = null

    var openEditorAction: ((projectId: String, groupId: GroupId) -> Unit)? = null
    private var restoreActiveGroupFromProject: Boolean = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Moves a page in the working project's live model, saves the project as a user save, then on
     * the overview's main thread replaces the overview document and runs onDone. If projectId is
     * null or the model is absent, it returns without calling onDone. The cast throws
     * ClassCastException for non-book projects.
     */
    fun internalMoveGroup(from: GroupId, target: GroupId, onDone: Runnable) {
        projectId?.let {
            val project = AbsApplicationCewe.getOrLoadWorkingProject(context, it)
            val buchProject = project as CWProjectBook

            val presentModel = buchProject.model
            if (!presentModel.isPresent) {
                return
            }
            val model = buchProject.model.get() as ProjectDocumentBook

            BookEditor.movePage(model, from, target)

            project.save(CWProject.SafeKind.User)

            // The overview receives a copy, so later edits to the live model do not change what it
            // shows until the next update.
            val docCopy: ProjectDocumentBook = ProjectDocumentBook.createCopy(model)
            binding.photobookOverview.recyclerView.viewThreads.main(Runnable {
                binding.photobookOverview.updateDocument(docCopy)
                onDone.run()
            })
        }
    }

    /**
     * Loads the photobook project in the background and displays its pages.
     * Errors are reported via [signals].
     * @param projectId the id of the project to display
     * @param loadActiveGroup if set then the active group from the project is shown, else none
     */
    @MainThread
    fun display(projectId: String, loadActiveGroup: Boolean = false) {

        //show spinner in center
        binding.loadingView.show()
        // The content stays hidden behind the spinner until the overview reports that it is
        // initialized.
        binding.content.visibility = INVISIBLE
        this.projectId = projectId

        // Everything below runs off the main thread. fixPageCount asserts this.
        viewThreads.switchThread {
            try {
                // The old price and popup are hidden while the new project loads, so a stale price
                // is never shown for it.
                viewThreads.main(Runnable {
                    binding.bottomBar.hide()
                    dismissPricePopup()
                })
                AbsApplicationCewe.setWorkingProject(context, null)
                val project = AbsApplicationCewe.getOrLoadWorkingProject(context, projectId)

                if (project !is CWProjectBook) {
                    throw IllegalStateException("Photobook Overview cannot display other products than photobooks")
                }

                val present = project.model
                if (!present.isPresent) {
                    throw IllegalStateException("Project model missing. Could be a parsing error or damaged project.")
                }

                // Locking on the view serializes page fixing and the start of the price job when
                // display calls overlap.
                synchronized(this@PhotobookOverviewControllerView) {
                    val bookEditor = BookEditor.edit(AbsApplicationCewe.getCeweResources(context), project.model.get() as ProjectDocumentBook, project)
                    // Pages are fixed before pricing, so the price includes any pages that were
                    // added automatically.
                    fixPageCount(bookEditor)

                    priceCalc = ThreadUtils.switchThreadIgnoreInterrupt(viewThreads.threadGroup, priceCalc, Forked.Job {
                        val priceDetail = UtilPhotobook.getPriceDetails(context, project.model.get() as ProjectDocumentBook)
                        viewThreads.main(Runnable {
                            binding.bottomBar.show()
                            binding.bottomBar.setInfoText(priceDetail.totalPrice)

                            // A null runnable makes togglePricePopup do nothing when the price
                            // could not be computed.
                            showPricePopup = if (priceDetail.error != null) {
                                null
                            } else {
                                Runnable {
                                    WaitingDialog.forRunnable(context, false, null) {
                                        pricePopup = BookPricePopupWithConfiguration(context)
                                        // The listener is registered through a WeakReference. The
                                        // pricePopupEvents field keeps it reachable for as long as
                                        // this view lives.
                                        SimpleEvent.register(pricePopup!!.signals, WeakReference<PhotobookPricePopupView.PricePopupEvents>(pricePopupEvents))

                                        main.ran(Runnable {

                                            // The popup is built inside a waiting dialog, so the
                                            // view may have been detached by the time it is ready.
                                            // It is shown only if the view is still attached.
                                            if (isAttachedToWindow) {
                                                pricePopup?.show(project, binding.bottomBar.getPriceBubbleAnchor())
                                            }
                                        })
                                    }
                                }
                            }
                        })
                    })
                }

                GlobalErrorQueue.call(context) {
                    ProjectSpecifics.downloadRequirements(UIController.getInstance(context), project)
                }

                // The overview resolves images from the global data sources merged with the
                // project's own, backed by the VFS cache.
                val dsp = DataSourcePool.merge(SM.getDSP(), project.dsPool)
                dsp.setCache(VFS.getCache())

                val model = ProjectDocumentBook.createCopy(project.model.get() as ProjectDocumentBook)
                val groupId = model.editorSettings.activeGroup

                // Without loadActiveGroup the overview starts at GroupId.Cover; with it, it starts
                // at the project's stored active group, which may be null and then also falls back
                // to Cover.
                val activeGroup: GroupId? = if (loadActiveGroup) {
                    groupId
                } else {
                    null
                }
                viewThreads.main(Runnable {
                    binding.photobookOverview.display(dsp, model, activeGroup ?: GroupId.Cover)
                    // post defers the reveal until after the overview has finished its own
                    // initialization callback.
                    binding.photobookOverview.initCondition.then(Runnable {
                        post(Runnable {
                            binding.loadingView.hide()
                            binding.content.visibility = VISIBLE
                        })
                    })
                })

                initCondition.signal()

            } catch (e: Throwable) {
                main.runLater(Runnable {
                    signals.error(e)
                })
            }

        }
    }

    /**
     * Must run off the main thread. When groups were added, it queues an info dialog whose count
     * is twice the number of added groups, so three added groups show 6. An InterruptedException
     * is printed and swallowed, and no dialog appears.
     */
    private fun fixPageCount(bookEditor: BookEditor) {
        main.assertNotInMain()
        var addedGroups: List<GroupId>? = null
        try {
            addedGroups = bookEditor.fixPageCount()
            if (addedGroups != null && !addedGroups.isEmpty()) {
                main.runLater(Runnable {
                    Dlg.buildMessage(context)
                        .setMessage(TextRes.from(resources.getString(R.string.pb_missing_pages_for_page_step_message_add_pages_auto, addedGroups.size * 2)))
                        .addButtonOk(de.brilaro.android.core.ui.dialogs.OnClickListener {
                            it.dismiss()
                        }).create().show()
                })
            }
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The popup is anchored to the bottom bar, so it is dropped on configuration change. The
        // user can reopen it with the info button.
        dismissPricePopup()
    }

    @Throws(InterruptedException::class)
    private fun runBookConfiguration() {
        val intent = PhotobookConfigActivity.getStartIntent(context as Activity, projectId)
        launchTag = ActivityLauncherFragment.launchIntent(context, intent, { resultCode, resultIntent ->
            onActivityResult(resultCode, resultIntent)
        })
    }

    /**
     * Returns whether the popup was visible before it was dismissed, and false when no popup
     * exists. The field is cleared in either case.
     */
    private fun dismissPricePopup(): Boolean {
        return if (pricePopup != null) {
            val b = pricePopup!!.isVisible
            pricePopup!!.dismiss()
            pricePopup = null
            b
        } else false
    }

    /**
     * Set by the price job in display; null until a price without error is known.
     */
    private var showPricePopup: Runnable? = null

    /**
     * A visible popup is closed. Otherwise the show action runs, which also covers a popup that
     * existed but was hidden.
     */
    private fun togglePricePopup() {
        if (!dismissPricePopup()) {
            showPricePopup?.run()
        }
    }

    /**
     * Each config click closes the popup and opens the config activity at the matching section:
     * size, paper or cover. The result comes back to onActivityResult, and the stored launchTag
     * lets it survive recreation.
     */
    private val pricePopupEvents = object : PhotobookPricePopupView.PricePopupEvents {
        override fun onClickFormat() {
            dismissPricePopup()
            val intent = PhotobookConfigActivity.getStartIntent(context as Activity, projectId, PhotobookConfigOverview.DataType.SIZE)
            launchTag = ActivityLauncherFragment.launchIntent(context, intent, { resultCode, resultIntent ->
                onActivityResult(resultCode, resultIntent)
            })
        }

        override fun onClickPaper() {
            dismissPricePopup()
            val intent = PhotobookConfigActivity.getStartIntent(context as Activity, projectId, PhotobookConfigOverview.DataType.PAPER)
            launchTag = ActivityLauncherFragment.launchIntent(context, intent, { resultCode, resultIntent ->
                onActivityResult(resultCode, resultIntent)
            })
        }

        override fun onClickCover() {
            dismissPricePopup()
            val intent = PhotobookConfigActivity.getStartIntent(context as Activity, projectId, PhotobookConfigOverview.DataType.COVER)
            launchTag = ActivityLauncherFragment.launchIntent(context, intent, { resultCode, resultIntent ->
                onActivityResult(resultCode, resultIntent)
            })
        }

        override fun onClickPriceDisclaimer() {
            dismissPricePopup()
            // Opens the price list limited to the photobook category.
            PricelistActivity.launch(context, Arrays.asList(PriceListCategories.PHOTOBOOK), null)
        }
    }

    /**
     * The keys here must match those read in onRestoreInstanceState. The overview's state is
     * stored under its own key because child state dispatch is limited to this view.
     */
    override fun onSaveInstanceState(): Parcelable {
        val bundle = Bundle()
        bundle.putParcelable("super", super.onSaveInstanceState())
        bundle.putString("projectId", projectId)
        bundle.putParcelable("binding.photobookOverview", ViewState.save(binding.photobookOverview))
        bundle.putBoolean("restoreActiveGroupFromProject", restoreActiveGroupFromProject)
        bundle.putString("launchtag", launchTag)

        return bundle
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // require throws IllegalArgumentException for anything that is not the Bundle written by
        // onSaveInstanceState.
        require(state is Bundle)
        val bundle = state as Bundle

        super.onRestoreInstanceState(bundle.getParcelable("super"))

        // The overview's scroll and selection state can be applied only after the overview has
        // initialized, so restoring is chained on its initCondition and posted.
        binding.photobookOverview.initCondition.then(Runnable {
            post(Runnable {
                //this happens outside of the own restoreInstance
                ViewState.restore(binding.photobookOverview, bundle.getParcelable<Bundle>("binding.photobookOverview"))
            })
        })

        val newProjectId = bundle.getString("projectId")
        val _launchTag = bundle.getString("launchtag")

        // if any activity were currently started, restore the listener for it.
        if (_launchTag != null) {
            // While an activity is pending, only the listener is reattached and no display runs
            // here. onActivityResult then displays, because initCondition is not yet signaled in
            // this instance.
            projectId = newProjectId
            ActivityLauncherFragment.setListenerOf(context, _launchTag, { resultCode, resultIntent ->
                onActivityResult(resultCode, resultIntent)
            })
            return
        }

        val restoreActiveGroup = bundle.getBoolean("restoreActiveGroupFromProject")

        // Without a pending activity, the project is reloaded from scratch, using the saved choice
        // of whether to show its active group.
        if (newProjectId != null) {
            // simply reload the state.
            display(newProjectId, restoreActiveGroup)
        }
    }

    /**
     * Children are not frozen by view id here.
     */
    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
        // save only this view's state, the overview's state is kept in onSaveInstanceState
        dispatchFreezeSelfOnly(container)
    }

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>?) {
        // restore only this view's state, the overview's state is restored in onRestoreInstanceState
        dispatchThawSelfOnly(container)
    }

    /**
     * Handles the result of an activity started from this view
     */
    fun onActivityResult(resultCode: Int, data: Intent?) {
        // Clearing the tag first keeps a later save from reattaching a listener for an activity
        // that has already finished.
        launchTag = null
        // A canceled result that carries data applies the chosen config through the "selected"
        // extra, which defaults to 0. If this yields a project id, that project is displayed.
        // Otherwise the current project is displayed only if this instance has not displayed it
        // yet.
        if (resultCode == Activity.RESULT_CANCELED && data != null) {
            WaitingDialog.forRunnable(context, false, context.getString(R.string.my_account_change_billing_address_progress)) {
                val projectId = UtilPhotobook.changePhotobookConfig(context, this.projectId, data.getIntExtra("selected", 0))
                if (projectId.isPresent) {
                    main.runLater { display(projectId.get()) }
                } else if (this.projectId != null && !initCondition.isSignaled) {
                    val currentProjectId = this.projectId
                    main.runLater(Runnable { display(currentProjectId!!) })
                }
            }
        } else if (!initCondition.isSignaled) {
            projectId?.let {
                main.runLater(Runnable { display(it) })
            }
        }
    }

    /**
     * Event source for the host. The host must listen to it to see load errors and order requests.
     */
    val signals = SimpleEvent.create(Signals::class.java)

    /**
     * Callbacks to the host: error gets any failure thrown while display loads, and orderProject
     * fires once the user confirms the project check.
     */
    interface Signals {
        fun error(throwable: Throwable)
        fun orderProject(projectId: String)
    }

}
