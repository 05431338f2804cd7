package de.brilaro.cewe.applib.calendar.ui.task.editor

import android.content.Context
import de.brilaro.cewe.adventcalendar.CWProjectAdventCalendar
import de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.render.PPE_AdventCalendar
import de.brilaro.cewe.applib.core.utils.UtilProject

/**
 * Renders the project's preview with PPE_AdventCalendar, as the cases do; an interruption
 * propagates to the caller.
 */
@Throws(InterruptedException::class)
fun savePreview(project: CWProjectAdventCalendar, context: Context) {
    UtilProject.savePreview(PPE_AdventCalendar(context, project), project, 400, 256)
}
