/*
 * Turns a calendar page group into its display label. The cover group gets a fixed string, and
 * every other group gets a month name derived from the document's start month and the group's
 * logical page number.
 */
package de.brilaro.cewe.applib.calendar.ui.task.util

import android.content.Context
import de.brilaro.cewe.applib.calendar.R
import de.brilaro.cewe.calendar.ProjectDocumentCalendar
import de.brilaro.cewe.wdyppm.v1.GroupId

object UtilCalendarPageText {

    private
    fun getMonthText (context:Context, document:ProjectDocumentCalendar, monthGroupId:GroupId):String {
        val month = document.settings.startMonth
        // Month ids are used as zero-based indexes into monthToResId, so id 0 maps to
        // calendar_month_1. For example, start id 10 and logical page 5 give (10 + 4) % 12 = 2,
        // which is calendar_month_3.
        val currentMonth = (month.id + (monthGroupId.logicalPageNumber - 1)) % 12

        val monthToResId = intArrayOf(
                R.string.calendar_month_1,
                R.string.calendar_month_2,
                R.string.calendar_month_3,
                R.string.calendar_month_4,
                R.string.calendar_month_5,
                R.string.calendar_month_6,
                R.string.calendar_month_7,
                R.string.calendar_month_8,
                R.string.calendar_month_9,
                R.string.calendar_month_10,
                R.string.calendar_month_11,
                R.string.calendar_month_12)

        return context.getString(monthToResId[currentMonth])
    }

    fun getPageText(context:Context, document: ProjectDocumentCalendar, groupId: GroupId):String {
        val pageText = if (groupId === GroupId.Cover) {
                    context.getString(R.string.calendar_cover)
                } else {
                    getMonthText(context, document, groupId)
                }
        return pageText
    }

}
