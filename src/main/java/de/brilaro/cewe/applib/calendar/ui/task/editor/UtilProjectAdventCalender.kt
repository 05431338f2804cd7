/*
 * Adds a preview save to advent calendar projects. It takes the page size from the construction
 * manual of the project's first article id and derives a preview size whose longer side is 400 px.
 * It passes both to UtilProject.savePreview with a PPE_AdventCalendar renderer.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor

import android.content.Context

import de.brilaro.cewe.adventcalendar.CWProjectAdventCalendar
import de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.render.PPE_AdventCalendar
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.utils.UtilProject
import de.brilaro.cewe.xtci.EntityNotFoundException

fun CWProjectAdventCalendar.savePreview(context: Context) {
    try {
        val m =
            AbsApplicationCewe.getInstance(context).ceweResources.constructionManualsProvider.getConstructionManualAdventCalendar(
                articleIds[0]
            )
        val pi = m.production.page
        // ar is height over width. Example: a page 300 wide and 600 high gives ar 2.0, so h = 400
        // and w = 200; 600 wide and 300 high gives ar 0.5, so w = 400 and h = 200.
        val ar = pi.height.toDouble() / pi.width.toDouble()
        var w = 400
        var h: Int
        if (ar > 1.0) {
            // assume a portrait page
            h = w
            w = (h / ar).toInt()
        } else {
            // assume a landscape page, also if square
            h = (w * ar).toInt()
        }
        UtilProject.savePreview(
            PPE_AdventCalendar(
                context,
                this
            ), this, w, h
        )
    } catch (e: EntityNotFoundException) {
        // A missing manual becomes an unchecked exception, so callers need no handling for it.
        throw RuntimeException(e)
    }
}
