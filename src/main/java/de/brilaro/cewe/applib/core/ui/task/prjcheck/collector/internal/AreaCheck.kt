/*
 * Picks the checker for one area and registers it with the forked collector, which later calls it
 * to supply issues; nothing is checked directly here.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.internal

import de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.ProjectCheckPPM
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue
import de.brilaro.cewe.ppm.AreaSubType
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.AreaType
import de.brilaro.cewe.wdyppm.v1.Markers
import de.brilaro.cewe.wdyppm.v1.Plane
import de.brilaro.core.concurrent.ForkedCollector

object AreaCheck {

    /**
     * True when the area's subtype markers include the QR-code-for-video-storage flag.
     */
    fun isQRCodeForVideo(area: Area): Boolean {
        return area.markers.get(
            Markers.Namespace.AREA_SUBTYPE,
            AreaSubType::class.java
        ).has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE)
    }

    fun check(
        projectCheck: ProjectCheckPPM,
        collector: ForkedCollector<Issue>,
        areaPlanes: List<Plane>,
        area: Area
    ) {
        // The type is compared by identity; non-image and empty areas get no checker, so they add
        // no issues here.
        if (area.type !== AreaType.Image || area.isEmpty) {
            return
        }
        collector.addCollectionSupplier(
            if (isQRCodeForVideo(area)) {
                VideoChecker(projectCheck, areaPlanes, area)
            } else {
                ImageChecker(projectCheck, areaPlanes, area)
            }
        )
    }


}
