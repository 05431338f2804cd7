/*
 * Renders a case project through PPE_Cases and stores the result as the project's preview via
 * UtilProject.savePreview, passing the fixed values 400 and 256.
 */
package de.brilaro.applib_mobilecase.model

import android.content.Context
import de.brilaro.applib_mobilecase.ui.task.editor.enginetasks.render.PPE_Cases
import de.brilaro.cewe.applib.core.utils.UtilProject
import de.brilaro.cewe.cases.CWProjectCase

@Throws(InterruptedException::class)
fun CWProjectCase.saveCasePreview(context: Context) {
    UtilProject.savePreview(PPE_Cases(context, this), this, 400, 256)
}
