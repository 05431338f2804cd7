package de.brilaro.cewe.applib.core.ui.task.editor_new

import de.brilaro.cewe.project.CWProjectPPM
import de.brilaro.cewe.wdyppm.v1.AreaImage
import de.brilaro.cewe.wdyppm.v1.ProjectDocument

/**
 * Told when the working area's image or its matrix changed; isIdUpdate is true when the image
 * itself (or the selected area) changed.
 */
interface ImageUpdateListener {
    fun onImageUpdate(
        projectModel: AbsProjectModel<out CWProjectPPM<out ProjectDocument>>,
        areaImage: AreaImage,
        isIdUpdate: Boolean
    )
}
