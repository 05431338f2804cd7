/*
 * Turns a set of photos into a photo-book layout of double pages. There are two entry points.
 * distributeIds loads media by ID from the datasource pool, groups it into moments with
 * MomentClusterer and tags each item with its moment ID. distributeMedia instead uses the moment
 * already attached to each MaicMedia. Both pass their items to distribute, which runs
 * SmartPhotoDistributor under the limits from BookConfiguration and maps the result to
 * BookDistribution double pages. When MAIC debug is enabled, distribute also writes its input and
 * output as JSON.
 */
package de.brilaro.cewe.applib_book.ui.task.assistent

import android.content.Context
import android.widget.Toast

import com.google.gson.Gson

import de.obberix.calvin.clustering.MomentClusterer
import de.obberix.calvin.layout.distribution.SmartPhotoDistributor
import de.obberix.calvin.layout.distribution.data.DistributionItem
import de.obberix.calvin.layout.distribution.data.PageConstraints
import de.brilaro.android.core.concurrent.main
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.maic.service.MaicService
import de.brilaro.cewe.applib.core.maic.service.MediaCollector
import de.brilaro.cewe.applib.core.maic.service.model.MaicException
import de.brilaro.cewe.applib.core.maic.service.model.MaicMedia
import de.brilaro.cewe.book.distribution.BookDistribution

import java.io.File
import java.io.FileWriter
import java.io.PrintWriter

import std.datasource.abstractions.dao.Id

class MaicServiceLayouting(val context: Context) {
    /**
     * Holds the page count and the per-page image limit that the distributor must respect.
     */
    data class BookConfiguration(
        val pages: Int,
        val maximumImagesPerPage: Int
    ) {
        /**
         * Copies pages to countOfPages and maximumImagesPerPage to maxMediaItemsPerPage without
         * validating either value.
         */
        fun asCalvinConstraint() = PageConstraints(
            countOfPages = pages,
            maxMediaItemsPerPage = maximumImagesPerPage
        )
    }

    /**
     * Creates a distribution of the given media IDs, based on the given configuration.
     */
    fun distributeIds(images: List<Id>, configuration: BookConfiguration): BookDistribution {
        val datasourcePool = AbsApplicationCewe.getDatasourcePool(context)
        val mediaCollectorConfig = MediaCollector.Config(
            pool = datasourcePool,
            imagesToScan = images
        )
        val maicMedia: Iterable<MaicMedia> = MediaCollector.collectMedia(mediaCollectorConfig)

        val mediaClusterer = MomentClusterer()
        // Clustering sees only the bare media items, so moment membership here comes solely from
        // the clusterer and not from any moment a MaicMedia may already carry.
        val learnedMomentClusters = mediaClusterer.cluster(
            maicMedia.map { it.media })

        // Flattens the clusters in the order the clusterer returns them, giving each item the ID
        // of the cluster it landed in.
        val distributionItems = learnedMomentClusters.flatMap { moment ->
            moment.mediaItems.map {
                DistributionItem(it, moment.id)
            }
        }

        return distribute(distributionItems, configuration)
    }

    /**
     * Creates a distribution of the given media, based on the given configuration.
     */
    fun distributeMedia(
        medias: List<MaicMedia>,
        configuration: BookConfiguration
    ): BookDistribution {
        val distributionItems = medias.map {
            // A single media item without a moment aborts the whole call with MaicException, so no
            // partial distribution is produced.
            val moment = it.moment
                ?: throw MaicException("Media has no moment.")
            DistributionItem(it.media, moment.momentId)
        }

        return distribute(distributionItems, configuration)
    }

    /**
     * Creates a distribution of the given distribution items, based on the given configuration.
     */
    fun distribute(
        items: List<DistributionItem>,
        configuration: BookConfiguration
    ): BookDistribution {
        val distributionPages = SmartPhotoDistributor().distribute(
            items,
            configuration.asCalvinConstraint()
        )

        // Each distributor item's ID string is parsed back into an Id, so the returned book refers
        // to the same photo IDs that were collected.
        val doublePages = distributionPages.map { doublePage ->
            BookDistribution.DoublePage(
                left = doublePage.leftPage.mediaItems.map {
                    BookDistribution.DoublePage.PageElement(
                        photoId = Id.parse(it.mediaItem.id.value).get()
                    )
                },
                right = doublePage.rightPage.mediaItems.map {
                    BookDistribution.DoublePage.PageElement(
                        photoId = Id.parse(it.mediaItem.id.value).get()
                    )
                }
            )
        }
        // The first double page has no left side and the last has no right side. A single-page
        // result loses both. An empty result stays empty.
        doublePages.firstOrNull()?.left = null
        doublePages.lastOrNull()?.right = null

        // The debug output serializes the raw input items and the distributor pages, not the
        // returned BookDistribution, so it does not show the nulled sides.
        if (MaicService.isMaicDebugEnabled(context)) {
            val itemsJson = Gson().toJson(items)
            val resultJson = Gson().toJson(distributionPages)

            val time = System.currentTimeMillis()
            // The folder is named after epoch seconds; for example, 1234567 ms gives
            // /sdcard/maicLogs/1234/.
            val logDirPath = "/sdcard/maicLogs/${time / 1000}/"
            val logDir = File(logDirPath)
            logDir.mkdirs()
            val distributionItemsFile = File(logDir, "distributionitems.json")
            val distributionResultFile = File(logDir, "distributionresult.json")
            FileWriter(distributionItemsFile).let {
                PrintWriter(it).apply {
                    print(itemsJson)
                    close()
                }
            }
            FileWriter(distributionResultFile).let {
                PrintWriter(it).apply {
                    print(resultJson)
                    close()
                }
            }

            // The toast is posted through main because Android toasts need a thread with a looper.
            main.runLater {
                Toast.makeText(
                    context,
                    "Log written to ${logDir.absoluteFile}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        return BookDistribution(doublePages)
    }
}
