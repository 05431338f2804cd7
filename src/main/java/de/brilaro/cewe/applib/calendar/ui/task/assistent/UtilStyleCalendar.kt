/*
 * Builds the list of calendar styles offered for an article and renders a preview bitmap of one
 * style. getStyles gathers every design of every category for the article's paper type, keeps only
 * those in the whitelist resource unless the server runs in Test mode, orders them by whitelist
 * position and wraps each in a ModelStyleCalendar for the target year and locale.
 * renderCalendarStyle turns such a style back into a calendar document through CalendarEditor. It
 * then draws that document's first group scaled to fit the given size.
 */
package de.brilaro.cewe.applib.calendar.ui.task.assistent

import android.content.Context
import android.text.format.DateFormat

import de.obberix.dlp.model.Design
import de.brilaro.android.sourcemanager.SM
import de.brilaro.cewe.applib.calendar.R
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.calendar.CalendarEditor
import de.brilaro.cewe.grendelppm.PreviewWidget
import de.brilaro.cewe.grendelppm.context.decoder.ImageInputDecoder
import de.brilaro.cewe.grendelppm.context.style.RenderMode
import de.brilaro.cewe.grendelppm.util.getPlaneBounds
import de.brilaro.cewe.grendelppm.widget.WidgetGroup
import de.brilaro.cewe.grendelppm.widget.WidgetProject
import de.brilaro.cewe.resources.dlp.DLCManager
import de.brilaro.cewe.wdyppm.v1.PlaneType
import de.brilaro.cewe.xtci.EntityNotFoundException
import de.brilaro.core.math.UtilMath

import java.util.Calendar
import java.util.Date

import kotlin.math.roundToInt

import org.slf4j.LoggerFactory

import std.Err
import std.datasource.DataSource
import std.datasource.DataSourcePool
import std.datasource.VFS

object UtilStyleCalendar {

    /**
     * Returns one ModelStyleCalendar per kept design, all sharing the same articleId, year and
     * locale string.
     */
    @JvmStatic
    @Throws(InterruptedException::class, Err.ErrException::class, EntityNotFoundException::class)
    fun getStyles(context: Context, articleId: Int): kotlin.collections.List<ModelStyleCalendar> {
        val ceweResources =
            AbsApplicationCewe.getCeweResources(context)
        // In Test server mode every design passes the filter, but the whitelist ordering below
        // still applies.
        val showAll =
            AbsApplicationCewe.getServerMode(context) == AbsApplicationCewe.ServerMode.Test
        val locale = ceweResources.locale.toString()
        val cal = Calendar.getInstance()
        // Calendar.MONTH is zero based, so 9 is October: a call in November (10) targets the
        // current year plus one, a call in September (8) the current year.
        val month = cal.get(Calendar.MONTH)
        val year: Int
        // from October on, the styles are offered for the next year
        if (month >= 9) {
            year = cal[Calendar.YEAR] + 1
        } else {
            year = cal[Calendar.YEAR]

        }
        val project1 = ceweResources.articleProvider.getArticleById(articleId)
        val paperType = project1.type
        val dlcManager = ceweResources.dlcManager
        val categories = dlcManager.dlp.getCategories(
            DLCManager.DLP.GetCategories(
                paperType
            )
        )
        val lst = ArrayList<Design>()


        // only select designs listed in the whitelist resource
        val designWhitelist = context.resources.getStringArray(R.array.cfc_style_whitelist)
        for (category in categories) {
            val design = ceweResources.dlcManager.dlp.getDesignsForCategory(
                DLCManager.DLP.GetDesignsForCategory(paperType, category.id)
            )
            for (d in design) {
                // An empty whitelist admits every design; ids are matched by the string form of
                // designElementId.
                if (!showAll && !designWhitelist.isEmpty() && !designWhitelist.contains(d.designElementId.toString())) {
                    continue
                }
                lst.add(d)
            }
        }

        // reorder by position in the whitelist, unlisted designs go last
        if (!designWhitelist.isEmpty() && lst.size > 1) {
            // Unlisted designs all map to Integer.MAX_VALUE and tie, and sortWith is stable, so
            // they keep their category order at the end. Example: whitelist ["7","3"] and designs
            // 3, 9, 7 give 7, 3, 9.
            lst.sortWith(Comparator<Design> { o1, o2 ->
                var a = designWhitelist.indexOf(o1.designElementId.toString())
                if (a == -1) {
                    a = Integer.MAX_VALUE
                }
                var b = designWhitelist.indexOf(o2.designElementId.toString())
                if (b == -1) {
                    b = Integer.MAX_VALUE
                }
                a.compareTo(b)
            })
        }

        val result = ArrayList<ModelStyleCalendar>(lst.size)
        for (design in lst) {
            result.add(
                ModelStyleCalendar(
                    design, articleId, year, locale
                )
            )
        }
        return result
    }

    /**
     * Builds a temporary calendar project titled with today's date in the device's date format. It
     * renders its first group into at most maxWidth by maxHeight pixels.
     */
    @JvmStatic
    @Throws(InterruptedException::class)
    fun renderCalendarStyle(
        context: Context,
        storage: DataSource,
        style: ModelStyleCalendar,
        maxWidth: Int,
        maxHeight: Int
    ): PreviewWidget.RenderResult {
        val df = DateFormat.getDateFormat(context)
        val title = context.getString(R.string.sc_created_at, df.format(Date()))
        val calendariumSettings =
            style.toCalendariumSettings(hasCopyright = context.resources.getBoolean(R.bool.calendar_has_copyright))
        val editor = CalendarEditor.create(
            AbsApplicationCewe.getCeweResources(context),
            style.articleId,
            title,
            calendariumSettings,
            storage
        )
        val doc = editor.document

        val sm = SM.getDSP()
        // The image decoder reads project images through this pool over storage, backed by the
        // shared VFS cache.
        val dsp =
            DataSourcePool.create(sm, storage)
        dsp.setCache(VFS.getCache())

        // first() throws NoSuchElementException if the document has no groups.
        val group = doc.groups.first()
        var rect = group.getPlaneBounds(PlaneType.SinglePageCut)
        var width = rect.width().toDouble()
        var height = rect.height().toDouble()
        // The one factor scales both sides, so the page's aspect ratio is kept; the pixel sizes
        // are then rounded to the nearest integer.
        val scaleFactor =
            UtilMath.fitInside(width, height, maxWidth.toDouble(), maxHeight.toDouble())
        var w = (width * scaleFactor).roundToInt()
        var h = (height * scaleFactor).roundToInt()
        LoggerFactory.getLogger(
            UtilStyleCalendar::class.java
        ).debug("about to render {}", style)
        // Wraps the group and its single-page-cut bounds in a preview-mode project widget for
        // PreviewWidget.
        val projectResult =
            WidgetProject(
                ImageInputDecoder(dsp), RenderMode.preview,
                WidgetGroup(group, rect)
            )
        return PreviewWidget.renderWidget(context, w, h, projectResult)
    }
}
