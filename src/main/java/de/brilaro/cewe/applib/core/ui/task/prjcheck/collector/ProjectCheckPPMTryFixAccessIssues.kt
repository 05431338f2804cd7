package de.brilaro.cewe.applib.core.ui.task.prjcheck.collector

import android.content.Context

import de.brilaro.android.sourcemanager.ErrHandlerSettings
import de.brilaro.android.sourcemanager.SM
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.AccessIssue
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue
import de.brilaro.cewe.applib.core.utils.AuthContextProvider
import de.brilaro.cewe.project.CWProjectPPM
import de.brilaro.core.lang.ProgressCallback

/**
 * Extends the default implementation by automatically trying to grant access
 * for each required access, which was reported by [AccessIssue]s.
 */
open class ProjectCheckPPMTryFixAccessIssues(
    val context: Context,
    project: CWProjectPPM<*>
) : ProjectCheckPPMDefault(project) {
    @Throws(InterruptedException::class)
    override fun check(progressCallback: ProgressCallback<Float>): List<Issue> {
        // Each AccessIssue triggers an ensureDTO call whose result is awaited in turn on the
        // calling thread. An issue is dropped only when that call reports isOk; all other issues
        // are kept.
        return super.check(progressCallback).filter {
            if (!(it is AccessIssue && SM.ensureDTO(
                    AuthContextProvider(context),
                    it.dataSourceId,
                    ErrHandlerSettings()
                ).await().isOk)
            ) {
                true // do not filter out, because fixing the issue failed
            } else {
                false
            }
        }
    }
}
