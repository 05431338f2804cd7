/*
 * Lists the element ids of the designs for an article's type that appear in the calendar style
 * whitelist resource, ordered as that list orders them.
 */
package de.brilaro.cewe.applib.calendar.ui.task.assistent

import android.content.Context

import de.brilaro.cewe.applib.calendar.R
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.resources.dlp.DLCManager
import de.brilaro.cewe.xtci.EntityNotFoundException

import std.Err

object UtilStyleAdventCalendar {
    @JvmStatic
    @Throws(InterruptedException::class, Err.ErrException::class, EntityNotFoundException::class)
    fun getDesignElementIds(context: Context, articleId: Int): List<String> {
        val dlp = AbsApplicationCewe.getCeweResources(context).dlcManager.dlp
        val whiteList = context.resources.getStringArray(R.array.style_whitelist_calendar).asList()
        return dlp.getAllDesigns(DLCManager.DLP.GetAllDesigns(AbsApplicationCewe.getCeweResources(context).articleProvider.getArticleById(articleId).type))
            .filter { whiteList.contains(it.designElementId.toString()) }
            .sortedBy { whiteList.indexOf(it.designElementId.toString()) }
            .map { it.designElementId.toString() }
    }
}
