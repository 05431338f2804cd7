/*
 * Shows an existing mobile case project on its own screen, taking a CaseStateProjectExisting as
 * its parcelable args. onCreate stores that state, builds the view, sets the action bar so that up
 * acts like back, and then, in a forked task, updates the project's description and saves both a
 * preview and the project. activityOnResume gives the stored state back to the view.
 * releasePriorStateChange writes it into the previous history entry. The companion builds the
 * screen from a state, or from a project that it first sets as the working project.
 */
package de.brilaro.applib_mobilecase.mobilecase_overview

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator
import de.brilaro.android.core.ui.lifecycle.SwitchingException
import de.brilaro.applib_mobilecase.R
import de.brilaro.applib_mobilecase.model.saveCasePreview
import de.brilaro.applib_mobilecase.model.state.CaseStateProject
import de.brilaro.applib_mobilecase.model.state.CaseStateProjectExisting
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.ui.UIController
import de.brilaro.cewe.applib.core.ui.task.AbsParcelableArgsUIS
import de.brilaro.cewe.applib.core.ui.task.putParcelableArgs
import de.brilaro.cewe.applib.core.ui.task.withArgs
import de.brilaro.cewe.cases.ProjectDocumentCase
import de.brilaro.cewe.project.CWProject
import de.brilaro.core.concurrent.Forked

class UIS_MobileCaseOverview @Throws(SwitchingException::class) constructor(controller: UIController<*>) : AbsParcelableArgsUIS<CaseStateProjectExisting>(controller) {

    private lateinit var content: ViewMobileCaseOverview
    /**
     * Set only in onCreate, so activityOnResume and releasePriorStateChange depend on onCreate
     * having run first.
     */
    private lateinit var projectState: CaseStateProjectExisting

    override fun releasePriorStateChange(runnable: Runnable): Boolean {
        // hand the current project state back to the previous screen in the history
        controller.uiViewGroup.lastInstanceFromHistory?.let {
            // Only a history entry whose existing "args" is a CaseStateProject gets overwritten,
            // so other screens keep their own arguments.
            if(it.getParcelable<Parcelable>("args") is CaseStateProject) {
                it.putParcelableArgs(projectState)
            }
        }
        return false
    }

    override fun onCreate(args: CaseStateProjectExisting) {
        projectState = args
        content = ViewMobileCaseOverview(context)
        addView(content)

        actionbarConfigurator
                .clear()
                .setHierarchyUpAction(StandardActionbarConfigurator.OnMenuItemClicked {
                    dispatchBackButtonClick()
                })
                .setTitle(R.string.mc_overview_title)
                .apply()

        content.setModel(args)

        // The project load, the description update and both saves run in a forked task, so
        // onCreate can return before they finish.
        Forked.forkRunIgnoreInterrupt {
            val cwProject = args.getCWProject(context)
            // This cast throws if the project's model is not a ProjectDocumentCase.
            val pdc = cwProject.model.get() as ProjectDocumentCase
            pdc.translatedDescription = args.getDescription(context)

            cwProject.saveCasePreview(context)

            cwProject.asyncSave(CWProject.SafeKind.User)
        }
    }

    override fun activityOnResume() {
        super.activityOnResume()
        content.setModel(projectState)
    }

    companion object {
        @JvmStatic
        @Throws(SwitchingException::class)
        fun createWithCWProject(controller: UIController<*>, project: CWProject<*>): UIS_MobileCaseOverview {
            // The state keeps only the project id, so the project is set as the working project
            // first.
            AbsApplicationCewe.setWorkingProject(controller.context, project)
            val projId = project.id
            val projectState = CaseStateProjectExisting(projId)
            return UIS_MobileCaseOverview(controller).withArgs(projectState)
        }

        @JvmStatic
        @Throws(SwitchingException::class)
        fun createWithProjectState(controller: UIController<*>, projectState: CaseStateProjectExisting): UIS_MobileCaseOverview {
            return UIS_MobileCaseOverview(controller).withArgs(projectState)
        }
    }
}
