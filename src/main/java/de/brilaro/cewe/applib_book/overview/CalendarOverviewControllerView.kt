/*
 * A FrameLayout that loads a calendar project by id on a background thread, shows its pages in an
 * overview view, and fills a bottom bar with a price worked out on a second thread. display()
 * drives the flow: it shows the loading view, loads the working project, builds a style data
 * source for pricing, starts the price thread, then hands a copy of the model to the overview view
 * on the main thread. Results reach the host through the Signals object: order, open the editor at
 * a group, or an error. The project id and the active-group flag are saved in the instance state,
 * so a restore or configuration change calls display() again.
 */
package de.brilaro.cewe.applib_book.overview

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import de.obberix.dlp.model.Design
import de.brilaro.android.core.concurrent.main
import de.brilaro.android.sourcemanager.SM
import de.brilaro.cewe.applib.calendar.R
import de.brilaro.cewe.applib.calendar.databinding.CalendarOverviewControllerViewBinding
import de.brilaro.cewe.applib.calendar.ui.task.assistent.ModelStyleCalendar
import de.brilaro.cewe.applib.calendar.ui.task.overview.CalendarOverviewRecyclerViewAdapter
import de.brilaro.cewe.applib.calendar.ui.task.util.UtilPriceDetailsCalendar
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.ui.UIController
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PricelistActivity
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue
import de.brilaro.cewe.applib.core.utils.SimpleEvent
import de.brilaro.cewe.applib.core.utils.UtilProject
import de.brilaro.cewe.applib.core.utils.viewThreads
import de.brilaro.cewe.calendar.CWProjectCalendar
import de.brilaro.cewe.calendar.ProjectDocumentCalendar
import de.brilaro.cewe.project.CWProject
import de.brilaro.cewe.resources.ArticleCategory
import de.brilaro.cewe.resources.dlp.DLCManager
import de.brilaro.cewe.wdyppm.v1.GroupId
import de.brilaro.core.concurrent.Interrupt
import de.brilaro.core.concurrent.ThreadUtils
import de.brilaro.dsError.GlobalErrorQueue
import de.brilaro.view_utils.ViewState
import std.Procedure
import std.datasource.DataSourcePool
import std.datasource.VFS

class CalendarOverviewControllerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Outgoing events to the host; every callback this class raises goes through this object.
     */
    val signals: Signals = SimpleEvent.create(Signals::class.java)

    private val binding = CalendarOverviewControllerViewBinding.inflate(
        LayoutInflater.from(context),
        this,
        true
    )

    /**
     * The previous price thread is handed to ThreadUtils.switchThreadIgnoreInterrupt on each load,
     * and the thread it returns is kept here.
     */
    private var priceCalc: Thread? = null

    private var projectId: String? = null
    /**
     * Set true by openEditor and saved in the instance state; reset to false once the overview
     * view has been given the model.
     */
    private var restoreActiveGroupFromProject = false

    init {
        binding.loadingView.show()
    }

    /**
     * With loadActiveGroup true the model's editorSettings.activeGroup becomes the initial group
     * of the overview, otherwise null is passed.
     */
    fun display(projectId: String, loadActiveGroup: Boolean = false) {
        binding.loadingView.show()
        binding.content.visibility = View.INVISIBLE

        this.projectId = projectId
        this.restoreActiveGroupFromProject = loadActiveGroup


        // Loading runs off the main thread; every view change below is wrapped in
        // viewThreads.main.
        this.viewThreads.switchThreadIgnoreInterrupt {
            try {
                viewThreads.main {
                    binding.bottomBar.hide()
                }

                // The working project is cleared first, then fetched again for projectId.
                AbsApplicationCewe.setWorkingProject(context, null)
                val project: CWProject<*> = AbsApplicationCewe.getOrLoadWorkingProject(context, projectId)
                // A failed check throws IllegalStateException, which the catch below reports
                // through signals.error.
                check(project is CWProjectCalendar) { "Calendar Overview cannot display other products than calendars" }
                check(project.model.isPresent) { "Project model missing. Could be a parsing error or damaged project." }

                GlobalErrorQueue.run(context) {
                    val resources = AbsApplicationCewe.getCeweResources(context)
                    val dlm: DLCManager = resources.dlcManager
                    val dlp = dlm.dlp
                    //assume here that we have just one article
                    val design: Design =
                        dlp.getDesign(DLCManager.DLP.GetDesign(project.model.get().settings.designElementId.toInt()))

                    // Only the first article id is used; an empty list would make first() throw
                    // NoSuchElementException.
                    val articleId = project.articleIds.first()
                    val externalDataSource = ModelStyleCalendar(
                        design,
                        articleId,
                        project.model.get().settings.startYear,
                        project.model.get().settings.locale.toString()
                    )

                    // Price details are computed on their own thread, so the overview does not
                    // wait for the price before it is shown.
                    priceCalc = ThreadUtils.switchThreadIgnoreInterrupt(viewThreads.threadGroup, priceCalc) {
                        val quantitativePriceDetails =
                            UtilPriceDetailsCalendar.getPriceDetails(context, project.articleIds.first(), externalDataSource)
                        viewThreads.main {
                            binding.bottomBar.showInfoIcon()
                            binding.bottomBar.setInfoText(quantitativePriceDetails.totalPrice)
                            binding.bottomBar.setPopupView(
                                quantitativePriceDetails.getSimplePopupView(context)
                            )
                            binding.bottomBar.setPopupClickListener {
                                PricelistActivity.launch(
                                    context,
                                    listOf(PriceListCategories.CALENDAR),
                                    ArticleCategory.Calendar
                                )
                            }

                            binding.bottomBar.setNextButtonIcon(R.drawable.ico_common_cart_add)
                            binding.bottomBar.setNextButtonClickListener {
                                // The project check gets three callbacks: one that opens the
                                // editor at the group of the first reported issue, one that emits
                                // orderProject, and one that does nothing.
                                UtilProject.runProjectCheck(
                                    context,
                                    project,
                                    Procedure<List<Issue>> { issues ->
                                        openEditor(projectId, issues.first().groupId!!)
                                    },
                                    Runnable { signals.orderProject(projectId) },
                                    Runnable { })
                            }
                            binding.bottomBar.show()
                        }
                    }


                    ProjectSpecifics.downloadRequirements(
                        UIController.getInstance(context),
                        project
                    )
                }

                // The overview reads from the global data sources merged with the project's own
                // pool, with the VFS cache set on the result.
                val cachingDpm: DataSourcePool = DataSourcePool.merge(SM.getDSP(), project.dsPool)
                cachingDpm.setCache(VFS.getCache())
                // The overview view receives a copy made by createCopy, not the working project's
                // model itself.
                val copyModel = ProjectDocumentCalendar.createCopy(project.model.get())

                val activeGroupId =
                    if (loadActiveGroup) copyModel.editorSettings.activeGroup else null

                viewThreads.main {
                    binding.calendarOverviewView.display(cachingDpm, copyModel, activeGroupId,
                        object : CalendarOverviewRecyclerViewAdapter.ProjectActions {
                            override fun openEditor(groupId: GroupId) {
                                this@CalendarOverviewControllerView.openEditor(projectId, groupId)
                            }
                        })

                    // Posting defers hiding the loading view until after the current main-thread
                    // work, so the content is made visible after display has been called on the
                    // overview.
                    post {

                        binding.loadingView.hide()
                        binding.content.visibility = View.VISIBLE
                    }

                    // Cleared so a later save does not restore the active group again unless
                    // openEditor sets the flag once more.
                    this.restoreActiveGroupFromProject = false
                }

            } catch (t: Throwable) {
                // Interrupt.rethrow is applied first; any other failure is passed to signals.error
                // on the main thread.
                Interrupt.rethrow(t)
                main.runLater {
                    signals.error(t)
                }
            }
        }


    }

    /**
     * Marks that the active group should be restored, so a reload after returning from the editor
     * reopens the overview at that group.
     */
    private fun openEditor(projectId: String, groupId: GroupId) {
        this.restoreActiveGroupFromProject = true
        signals.openEditor(projectId, groupId)
    }

    /**
     * State is taken before and put back after super, so onRestoreInstanceState reloads the
     * project with the saved id and flag.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        val saved = onSaveInstanceState()
        super.onConfigurationChanged(newConfig)
        onRestoreInstanceState(saved)
    }

    /**
     * The keys used here must match those read in onRestoreInstanceState.
     */
    override fun onSaveInstanceState(): Parcelable {
        val bundle = Bundle()
        bundle.putParcelable("super", super.onSaveInstanceState())
        bundle.putString("projectId", projectId)
        bundle.putParcelable(
            "binding.calendarOverview",
            ViewState.save(binding.calendarOverviewView)
        )
        bundle.putBoolean(
            "restoreActiveGroupFromProject",
            restoreActiveGroupFromProject
        )

        return bundle
    }

    /**
     * require throws IllegalArgumentException for any state that is not a Bundle; with no saved
     * projectId nothing is loaded.
     */
    override fun onRestoreInstanceState(state: Parcelable) {
        require(state is Bundle)

        super.onRestoreInstanceState(state.getParcelable<Parcelable>("super"))

        ViewState.restore(
            binding.calendarOverviewView,
            state.getParcelable<Parcelable>("binding.calendarOverview") as Bundle?
        )

        val projectId: String? = state.getString("projectId")
        val restoreActiveGroupFromProject: Boolean =
            state.getBoolean("restoreActiveGroupFromProject")

        if (projectId != null) {
            display(projectId, restoreActiveGroupFromProject)
        }

    }

    /**
     * Only this view's own state is frozen; the overview child's state travels inside this view's
     * bundle instead of being saved separately by id.
     */
    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable?>) {
        dispatchFreezeSelfOnly(container)
    }

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable?>) {
        dispatchThawSelfOnly(container)
    }

    interface Signals {
        fun orderProject(projectId: String?)

        fun openEditor(projectId: String?, groupId: GroupId?)

        fun error(t: Throwable?)
    }

}
