/*
 * Checks one image area and returns its issues when the forked collector calls supply. It first
 * reads the image's rotated dimensions through the data source pool. On failure it reports an
 * access issue; otherwise it runs the resolution, memory and matrix-coverage tests, each returning
 * an issue or null. An interrupt, whether signalled directly or found in a dimension error,
 * surfaces as InterruptedException.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.internal

import com.brilaro.wdg.DecErr
import com.brilaro.wdg.Dimension
import com.brilaro.wdg.MemoryManager
import com.brilaro.wdg.RectF
import com.brilaro.wdg.UtilBitmap
import com.brilaro.wdg.skia.SkiaGraphics
import de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.ProjectCheckPPM
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.AreaBrokenIssue
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.ImageAccessIssue
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.ImageLowResolutionIssue
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.ImageMatrixIssue
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.ImageTooLargeIssue
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.AreaImage
import de.brilaro.cewe.wdyppm.v1.Plane
import de.brilaro.core.concurrent.Interrupt
import de.brilaro.core.lang.OutOfMemoryRuntimeException
import de.brilaro.core.log.Log
import std.datasource.DataSourcePool
import std.datasource.VFS
import std.datasource.abstractions.dao.Id
import std.Result

class ImageChecker(
    projectCheck: ProjectCheckPPM,
    areaPlanes: List<Plane>,
    area: Area
) : AreaCheckerBase(projectCheck, areaPlanes, area) {

    companion object {
        // The outside matrix mapping of image pixels doesn't have to be exactly accurate
        private const val GAP_TOLERANCE = 0.1f

        /**
         * Shared by all instances so that concurrent checkers evaluate the memory estimate one at
         * a time.
         */
        private val mMemoryTestLock = Any()

        private fun getRectPoints(rect: RectF): Array<FloatArray> {
            return arrayOf(
                floatArrayOf(rect.left, rect.top),
                floatArrayOf(rect.right, rect.top),
                floatArrayOf(rect.left, rect.bottom),
                floatArrayOf(rect.right, rect.bottom)
            )
        }

        /**
         * Uses the pool's cache when present, otherwise the VFS cache. Errors are logged and still
         * returned for the caller to turn into an issue; only an error whose trace contains an
         * interrupt becomes an exception.
         */
        @Throws(InterruptedException::class)
        fun checkAccessAndGetImageDimension(pool: DataSourcePool, id: Id): Result<Dimension, DecErr> {
            val res = UtilBitmap.getRotatedDimension(
                SkiaGraphics.getInstance(), pool, id,
                if (pool.cache.isPresent) pool.cache.get() else VFS.getCache(), true
            )
            Interrupt.check()
            if (res.hasErr()) {
                if (Interrupt.traceContainsInterrupt(res.err.asException())) {
                    throw InterruptedException()
                }
                Log.e(
                    ImageChecker::class.java,
                    "Check failed for " + id.toString(),
                    res.err.asException()
                )
            } else {
                Log.d(
                    ImageChecker::class.java, "Check succeeded for " + id.toString()
                )
            }
            return res
        }
    }

    /**
     * Read once when the checker is built; AreaCheck creates this checker only for non-empty image
     * areas.
     */
    private val mAreaImage: AreaImage = area.getAbstraction(AreaImage::class.java)


    @Throws(InterruptedException::class)
    override fun supply(): List<Issue> {
        val issues = ArrayList<Issue?>()
        val id = mAreaImage.image
        if (id == null) {
            // should not happen, because this checker must not been called for areas without image id
            issues.add(AreaBrokenIssue(area, areaPlanes, IllegalStateException("image datasource id missing")))
        } else {
            // image holds an id but is it broken?
            val resultImage = checkAccessAndGetImageDimension(projectCheck.dataSourcePool, id)
            if (resultImage.hasErr()) {
                issues.add(ImageAccessIssue(area, areaPlanes, id, resultImage.err.asException()))
            } else {
                // Runs only after the image was found readable, although it does not use the
                // dimensions.
                issues.add(checkImageLowResolutionIssue())
                issues.add(checkImageTooLargeIssue(resultImage.get()))
                issues.add(checkImageMatrixIssue(resultImage.get()))
            }
        }
        return issues.filterNotNull()
    }

    /**
     * Maps the area's four corners through the inverse image matrix into image pixels; any corner
     * outside the image bounds widened by GAP_TOLERANCE means the image leaves part of the area
     * uncovered. Example: a 1000x800 image at identity passes in a 1000x800.05 area but fails in a
     * 1000x801 area.
     */
    private fun checkImageMatrixIssue(imageDim: Dimension): ImageMatrixIssue? {
        val matrixValues = FloatArray(9)
        mAreaImage.getImageMatrix(matrixValues)
        val imageMatrix = SkiaGraphics.getInstance().createMatrix()
        imageMatrix.setValues(matrixValues)
        val matrixBorder = RectF(
            -GAP_TOLERANCE,
            -GAP_TOLERANCE,
            imageDim.width.toFloat() + GAP_TOLERANCE,
            imageDim.height.toFloat() + GAP_TOLERANCE
        )
        val planeRect = RectF(0f, 0f, area.width, area.height)
        val inverseMatrix = SkiaGraphics.getInstance().createMatrix()
        imageMatrix.invert(inverseMatrix)
        for (planePoint in getRectPoints(planeRect)) {
            val test = FloatArray(2)
            inverseMatrix.mapPoints(planePoint, test)
            if (!matrixBorder.contains(test[0], test[1])) {
                return ImageMatrixIssue(area, areaPlanes)
            }
        }
        return null
    }

    private fun checkImageTooLargeIssue(imageDim: Dimension): ImageTooLargeIssue? {
        // Four bytes per pixel, computed as Long to avoid Int overflow; example: 6000x4000 gives
        // 96,000,000 bytes, tested as 192,000,000.
        val rawSizeNeeded = imageDim.width.toLong() * imageDim.height * 4
        try {
            synchronized(mMemoryTestLock) {
                // keep 200 MiB of physical memory as reserve
                if (MemoryManager.getPhysicalMemorySize() - 209715200 - (rawSizeNeeded * 2) < 0L) {
                    throw OutOfMemoryError("likely won't fit")
                }
            }
        } catch (ex: OutOfMemoryError) {
            return ImageTooLargeIssue(area, areaPlanes)
        } catch (ex: OutOfMemoryRuntimeException) {
            return ImageTooLargeIssue(area, areaPlanes)
        }
        return null
    }

    private fun checkImageLowResolutionIssue(): ImageLowResolutionIssue? {
        val imageDpi = mAreaImage.dpi
        val digitalZoom = UtilBitmap.getDigitalZoomFactor(projectCheck.dataSourcePool, mAreaImage.image)
        val minDpi = projectCheck.getMinDpi(area)
        // Effective dpi is the area's dpi divided by the digital zoom factor; example: 300 dpi at
        // zoom 2 gives 150, which is flagged when the minimum is 200.
        if (imageDpi / digitalZoom < minDpi) {
            return ImageLowResolutionIssue(area, areaPlanes)
        }
        return null
    }
}
