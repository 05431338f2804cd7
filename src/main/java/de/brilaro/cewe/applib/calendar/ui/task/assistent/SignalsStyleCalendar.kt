package de.brilaro.cewe.applib.calendar.ui.task.assistent

/**
 * What the calendar style selection tells its listeners (through a SimpleEvent of this type).
 */
interface SignalsStyleCalendar {
    fun styleSelected(style: ModelStyleCalendar)
}
