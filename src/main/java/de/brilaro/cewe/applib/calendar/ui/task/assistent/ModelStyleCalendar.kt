/*
 * Wraps a catalogue design together with the article, year and locale a calendar is made for, and
 * turns them into the settings that rendering needs. The identifier getters read the design on
 * every access instead of keeping copies. A fixed table of production ids picks an optional
 * default stylesheet. toCalendariumSettings merges these fields with the caller's choices into one
 * settings object.
 */
package de.brilaro.cewe.applib.calendar.ui.task.assistent

import de.obberix.dlp.model.Design
import de.brilaro.cewe.calendar.CalendariumSettings

data class ModelStyleCalendar(val design: Design, val articleId: Int, val year: Int, val locale: String) {

    val features: List<String>
        get() = design.getFeatures()


    val productionID: String
        get() =
            this.design.productionId

    val designElementId: String
        get() = this.design.designElementId.toString()

    val priceClass: String
        get() = this.design.priceClass


    /**
     * Matches productionID exactly, and several ids share one stylesheet. Any id not in the table
     * gives null, so callers must handle having no default.
     */
    val customDefaultStyle: String?
        get() {
            when (productionID) {
                "491-PCAL30x40-SF" -> return "rustyorange.css"
                "487-PCAL30x40-SF" -> return "darkblue.css"
                "490-PCAL30x40-SF" -> return "goldenyellow.css"
                "497-PCAL40x30-SF" -> return "rustyorange.css"
                "493-PCAL40x30-SF" -> return "darkblue.css"
                "496-PCAL40x30-SF" -> return "goldenyellow.css"
                "491-PCAL20x30-SF" -> return "rustyorange.css"
                "487-PCAL20x30-SF" -> return "darkblue.css"
                "490-PCAL20x30-SF" -> return "goldenyellow.css"
                "497-PCAL30x20-SF" -> return "rustyorange.css"
                "501-PCAL30x20-SF" -> return "darkblue.css"
                "497-CAL35-SF" -> return "rustyorange.css"
                "496-CAL35-SF" -> return "goldenyellow.css"
                "500-PCAL30x20-SF" -> return "goldenyellow.css"
                "497-CAL36-SF" -> return "rustyorange.css"
                "496-CAL36-SF" -> return "goldenyellow.css"
                "493-CAL35-SF" -> return "darkblue.css"
                "493-CAL36-SF" -> return "darkblue.css"
                "491-CAL9-SF" -> return "darkblue.css"
                "491-CAL11-SF" -> return "darkblue.css"
                "494-CAL9-SF" -> return "goldenorange.css"
                "495-CAL9-SF" -> return "rustyorange.css"
                "494-CAL11-SF" -> return "goldenyellow.css"
                "495-CAL11-SF" -> return "rustyorange.css"
            }
            return null
        }



    @JvmOverloads
    fun toCalendariumSettings(
        startMonth: CalendariumSettings.Month = CalendariumSettings.Month.JANUARY,
        isHolidays: Boolean = false,
        isForPreview: Boolean = true,
        hasCopyright: Boolean = true
    ): CalendariumSettings {
        return CalendariumSettings().apply {
            setStartMonth(startMonth)
            setStartYear(year)
            setHolidays(isHolidays)
            // The qualification makes these reads use the calendar's own locale and element id
            // inside apply's receiver scope. forLanguageTag does not throw on a malformed tag.
            setLocale(java.util.Locale.forLanguageTag(this@ModelStyleCalendar.locale))
            setDesignId(productionID)
            setDesignElementId(this@ModelStyleCalendar.designElementId)
            setForPreview(isForPreview)
            setHasCopyright(hasCopyright)
        }
    }

}
