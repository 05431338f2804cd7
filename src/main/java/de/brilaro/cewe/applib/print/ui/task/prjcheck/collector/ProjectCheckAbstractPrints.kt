/*
 * Checks each print of a prints project for a reachable resource and sufficient image density, and
 * gathers the issues found into one list. check wraps one checkPrint call per print as a supplier
 * for a ForkedCollector. It adds a ProjectEmptyIssue itself when there are no prints. It then
 * returns whatever collect merges, passing the optional progress callback through. checkPrint
 * reads the project's dsPool and cwResources and produces no more than one issue per print.
 */
package de.brilaro.cewe.applib.print.ui.task.prjcheck.collector

import de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.ProjectCheck
import de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.internal.UtilAccess
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.ProjectEmptyIssue
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue
import de.brilaro.cewe.applib.print.ui.task.prjcheck.issues.PrintAccessIssue
import de.brilaro.cewe.applib.print.ui.task.prjcheck.issues.PrintLowResolutionIssue
import de.brilaro.cewe.prints.CWProjectAbstractPrints
import de.brilaro.cewe.prints.model.Print
import de.brilaro.cewe.prints.model.PrintCollection
import de.brilaro.cewe.prints.util.UtilPrintProduction
import de.brilaro.core.concurrent.ForkedCollector
import de.brilaro.core.lang.ProgressCallback
import de.brilaro.wdg.android.AndroidGraphics
import std.None
import std.Result
import std.datasource.DSErr
import std.datasource.abstractions.dao.Id
import java.io.IOException

class ProjectCheckAbstractPrints(val project: CWProjectAbstractPrints) :
    ProjectCheck {
    /**
     * Yields an empty list or a single issue. A print whose access check fails is never checked
     * for density.
     */
    private fun checkPrint(print: Print): List<Issue> {
        val l: MutableList<Issue> = ArrayList()
        val id: Id = print.resource().get()
        val accessResult: Result<None, DSErr> = UtilAccess.checkAccess(project.dsPool, id)

        // First, check the existence of a possible resource
        if (accessResult.hasErr()) {
            val ex = accessResult.err.asException()
            l.add(PrintAccessIssue(print, ex))
        } else {
            // If accessible, check the dpi
            try {
                // An IOException while reading the density counts as an access problem. Such a
                // print therefore reports a PrintAccessIssue, never a low-resolution issue.
                val densityOkay = UtilPrintProduction.isPrintResourceDensityOkay(
                    AndroidGraphics.getInstance(),
                    project.cwResources,
                    project.dsPool,
                    print
                )
                if (!densityOkay) {
                    l.add(PrintLowResolutionIssue(print))
                }
            } catch (ex: IOException) {
                l.add(PrintAccessIssue(print, ex))
            }
        }
        return l
    }

    override fun check(pcb: ProgressCallback<Float>?): List<Issue> {
        // Pro Druck wird ein separater Prozess gestartet
        val prs: PrintCollection = project.model.get()
        val collector = ForkedCollector<Issue>()

        // Ein leeres Projekt wird als Issue gemeldet
        if (prs.prints().isEmpty()) {
            // With no prints, the loop below adds no suppliers, so this issue is the only result.
            collector.add(ProjectEmptyIssue())
        }

        // Standardfall: wir pro Projekt evtl. mehrere Prints, deren Ladung einzeln
        // forkend ausgefuehrt werden kann.
        for (print in prs.prints()) {
            // The Kotlin loop variable is a fresh val on each iteration, so each lambda checks its
            // own print.
            collector.addCollectionSupplier { checkPrint(print) }
        }

        // Fasst die Ergebnisse der einzelnen Prozesse in einer Liste zusammen
        return collector.collect(pcb, null)
    }
}
