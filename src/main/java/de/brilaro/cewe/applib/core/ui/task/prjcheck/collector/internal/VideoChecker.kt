/*
 * Checks one video area in two steps. First it finds the video the area points to through its
 * single AREA_SET_META marker. Then it checks that the video's resource can be read.
 * getDataSourceId turns each structural problem into an AreaBrokenIssue. supply either reports
 * that issue, or passes the found id to UtilAccess.checkAccess and reports a VideoAccessIssue if
 * the access fails. supply returns at most one issue, and an empty list when the area is fine.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.internal

import de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.ProjectCheckPPM
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.AreaBrokenIssue
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.VideoAccessIssue
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.Markers
import de.brilaro.cewe.wdyppm.v1.Plane
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo
import de.brilaro.core.text.UtilText

import std.Result
import std.datasource.abstractions.dao.Id

/**
 * checks for video areas, which are broken (not belonging to exactly one area set meta connected to a video)
 * and checks if the referenced video file is accessible
 */
class VideoChecker(
   projectCheck: ProjectCheckPPM,
   areaPlanes: List<Plane>,
   area: Area,
) : AreaCheckerBase(projectCheck, areaPlanes, area) {


   /**
    * Needs exactly one AREA_SET_META marker. With zero markers or two or more, an AreaBrokenIssue
    * comes back. Otherwise the result is the videoURI of a PropertiesVideo that shares that
    * marker.
    */
   private fun getDataSourceId(): Result<Id, AreaBrokenIssue> {
      val areaSetMetas = area.markers[Markers.Namespace.AREA_SET_META]
      // The markers are put into a list so their count can be checked and the first one read.
      val areaMetas = areaSetMetas.toList()
      if (areaMetas.isEmpty()) {
         return Result.err(
            AreaBrokenIssue(
               area,
               areaPlanes,
               IllegalArgumentException("the given qrcode '${area.id}' must belong to exact one loose area set, but does not have any at all.")
            )
         )
      }

      if (areaMetas.size > 1) {
         return Result.err(
            AreaBrokenIssue(
               area,
               areaPlanes,
               IllegalArgumentException("the given qrcode '${area.id}' must belong to exact one loose area set, but has: ${UtilText.join(areaMetas, ",")}")
            )
         )
      }

      val areaSetMeta = areaMetas.first()

      // The first PropertiesVideo with an equal areaSetMeta wins; later matches are ignored.
      for (video in area.parentDocument.getProperties(PropertiesVideo::class.java)) {
         if (video.areaSetMeta == areaSetMeta) {
            return Result.ok(video.videoURI)
         }
      }

      // Reached only when no PropertiesVideo of the parent document uses this area set meta.
      return Result.err(
         AreaBrokenIssue(
            area,
            areaPlanes,
            IllegalArgumentException("the given qrcode refers to the AREA_SET_META " + areaSetMeta + " which is not connected to any PropertiesVideo")
         )
      )
   }

   @Throws(InterruptedException::class)
   override fun supply(): List<Issue> {
      val result = ArrayList<Issue>()
      val dataSourceId = this.getDataSourceId()
      if (dataSourceId.hasErr()) {
         result.add(dataSourceId.err)
      } else {
         val id = dataSourceId.get()
         // An InterruptedException from the access check is not caught here; it propagates out of
         // supply.
         val accessErr = UtilAccess.checkAccess(projectCheck.dataSourcePool, id)
         if (accessErr.hasErr()) {
            // The id here is the video URI, and the DSErr is attached as an exception.
            result.add(VideoAccessIssue(area, areaPlanes, id, accessErr.err.asException()))
         }
      }
      return result
   }
}
