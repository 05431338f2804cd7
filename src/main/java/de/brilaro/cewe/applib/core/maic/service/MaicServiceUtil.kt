/*
 * Connects the app's media and event models to the Calvin library: it estimates a home location,
 * clusters media into events, names events, attaches vision attributes to media and runs smart
 * selection over a collection. The public functions wrap Calvin's suspend calls in runBlocking, so
 * they block the caller. Per-media evaluation sends media through a channel to a few launched
 * workers. Each worker reuses attributes stored in the vision data store or, unless cacheOnly is
 * set, decodes a downscaled bitmap and runs one lazily created VisionEvaluator. That evaluator is
 * closed when evaluation ends.
 */
package de.brilaro.cewe.applib.core.maic.service

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import com.brilaro.wdg.Dimension
import com.brilaro.wdg.Scale
import de.obberix.calvin.Calvin
import de.obberix.calvin.VisionEvaluator
import de.obberix.calvin.clustering.util.HomeLocation
import de.obberix.calvin.data.Coordinate
import de.obberix.calvin.data.assign
import de.obberix.calvin.internal.closeQuietly
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.maic.service.model.MaicEvaluatableCollection
import de.brilaro.cewe.applib.core.maic.service.model.MaicEvent
import de.brilaro.cewe.applib.core.maic.service.model.MaicMedia
import de.brilaro.cewe.applib.core.utils.FakeProgressCaller
import de.brilaro.core.concurrent.Interrupt
import de.brilaro.core.lang.ComposedProgress
import de.brilaro.core.lang.ProgressCallback
import de.brilaro.core.log.Log
import de.brilaro.image_cache.ImageCache
import de.brilaro.image_decoder.DecoderOptions
import de.brilaro.image_decoder.ImageDecoder
import de.brilaro.io_binding.NativeInput
import de.brilaro.wdg.android.AndroidGraphics
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.Semaphore
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel
import std.datasource.DS
import std.datasource.DTO
import std.datasource.abstractions.dao.DTLocalFile

class MaicServiceUtil{
    companion object{
        @JvmStatic
        fun estimateHomeLocation(media:List<de.brilaro.cewe.applib.core.maic.service.model.MaicMedia>) = runBlocking {
            HomeLocation.estimate(media.map { it.media })
        }
        @JvmStatic
        fun cluster(calvin:Calvin,media:List<de.brilaro.cewe.applib.core.maic.service.model.MaicMedia>,homeLocation:Coordinate?) = runBlocking {
            calvin.eventClusterer.cluster(media.map { it.media },homeLocation).map {
                MaicEvent(it)
            }
        }

        @JvmStatic
        fun <T: MaicEvaluatableCollection> evaluate(context: Context, calvin: Calvin, collection: T, progress: ProgressCallback<Float>?): T {
            // Progress is split into 0 to 0.9 for per-media evaluation and 0.9 to 1 for smart
            // selection. No callback is passed to analyse, so a FakeProgressCaller advances the
            // last tenth while analyse runs.
            val mediaProgress = if (progress != null) ComposedProgress.interval(progress,0f,0.9f) else null
            val media = evaluate(context,calvin,collection.media,mediaProgress)
            val smartSelectionProgress = if (progress != null) FakeProgressCaller(ComposedProgress.interval(progress,0.9f,1f),10,2000) else null
            try {
                smartSelectionProgress?.start()
                val smartSelectionResult = runBlocking {
                    calvin.smartSelection.analyse(media.map { it.media })
                }
                collection.setEvaluationResult(MaicEvaluatableCollection.EvaluationResult(smartSelectionResult))
                // The finally block's stop(false) runs on both paths, so after a successful
                // analyse stop is called twice. After a failure only stop(false) is called.
                smartSelectionProgress?.stop()
            } finally {
                smartSelectionProgress?.stop(false)
            }
            return collection
        }

        /**
         * Returns media in the order workers finish, not in input order. Media flagged isToSmall
         * are never sent, so they are missing from the result.
         */
        @JvmStatic
        fun evaluate(context: Context, calvin: Calvin, medias: List<MaicMedia>, cacheOnly: Boolean = false, progress: ProgressCallback<Float>?) = runBlocking {
            Log.d(MaicServiceUtil::class.java,"Begin evaluate.")
            val result = ArrayList<MaicMedia>()
            val visionDataStore = calvin.visionDataStore
            var visionEvaluator: VisionEvaluator? = null
            // This channel has no buffer, so each send suspends until a worker takes the item.
            val channel = Channel<MaicMedia>()

            val jobs: MutableList<Job> = ArrayList()
            // The permit guards lazy creation of the shared visionEvaluator, so concurrent workers
            // create at most one instance.
            val sem = Semaphore(1)
            try {
                (0 until workerCount).forEach {

                    Log.d(MaicServiceUtil::class.java, "Spawning Worker $it.")
                    @Suppress("LABEL_NAME_CLASH")
                    jobs.add(launch {
                        @Suppress("LABEL_NAME_CLASH")
                        for (media in channel) {
                            // getBitmap re-sets the interrupt flag when it sees an interruption,
                            // and this check then ends the worker's loop.
                            if (Thread.currentThread().isInterrupted) {
                                break
                            }
                            val mediaId=media.id
                            Log.d(MaicServiceUtil::class.java, "Received $mediaId.")
                            var attributes=visionDataStore.find(media.media.id)
                            // This records whether the attributes came from the store, so only
                            // freshly computed attributes are inserted below.
                            val att = attributes!=null
                            // With cacheOnly, media without stored attributes pass through
                            // unchanged but are still added to the result.
                            if (!att && !cacheOnly) {
                                sem.acquireUninterruptibly()
                                if (visionEvaluator == null) {
                                    Log.d(MaicServiceUtil::class.java, "Creating new Vision.")
                                    visionEvaluator = calvin.visionEvaluator
                                    Log.d(MaicServiceUtil::class.java, "Vision created.")
                                }
                                sem.release()
                                val bitmap = getBitmap(context, media)
                                // A failed decode yields null attributes, and the media is still
                                // added without them.
                                attributes = if (bitmap != null) visionEvaluator?.process(bitmap) else null
                            }
                            attributes?.let {
                                if (!att) {
                                    visionDataStore.insert(media.media.id, it)
                                }
                                // assign builds a new media object, and setMedia stores it while
                                // keeping the existing moment and id.
                                val newMedia = media.media.assign(it)
                                media.setMedia(newMedia, media.moment, media.id)
                            }
                            Log.d(MaicServiceUtil::class.java, "$mediaId finished.")
                            result.add(media)
                            // The denominator counts skipped media too. For example, with 10 media
                            // of which 2 are too small, the last report is 8/10 = 0.8.
                            progress?.notifyProgress( result.size.toFloat()/medias.size )
                        }
                    })
                }
                for (media in medias) {
                    if (media.isToSmall) {
                        continue
                    }
                    val mediaId=media.id
                    Log.d(MaicServiceUtil::class.java, "Sending $mediaId.")
                    channel.send(media)
                }
                Log.d(MaicServiceUtil::class.java, "Waiting for all Jobs to finish.")
                // Closing lets each worker's for-loop end once the channel is drained, and joinAll
                // then waits for those loops to finish.
                channel.close()
                jobs.joinAll()
                Log.d(MaicServiceUtil::class.java, "All Jobs to finished.")

                result
            } finally {
                // This runs after success, failure or cancellation, so the evaluator is closed and
                // cleared. It locks sem's object monitor, not its permit.
                synchronized(sem) {
                    visionEvaluator?.let {
                        it.closeQuietly()
                    }
                    visionEvaluator=null
                }
            }
        }

        /**
         * Java-friendly overload that always computes missing attributes, passing cacheOnly as
         * false.
         */
        @JvmStatic
        fun evaluate(context: Context, calvin: Calvin, medias: List<MaicMedia>, progress: ProgressCallback<Float>?): List<MaicMedia> {
            return evaluate(context,calvin,medias,false,progress)
        }

        @JvmStatic
        fun name(calvin: Calvin, event: MaicEvent, coordinate: Coordinate?) = runBlocking {
            calvin.eventNaming.name(event.event, coordinate)
        }


        /**
         * Finds the media's local file through the datasource pool and reads only its metadata to
         * get the original size. It computes a target size and then slices that size from the
         * image cache. Any Throwable is logged and gives null.
         */
        private fun getBitmap(context: Context, media:MaicMedia): Bitmap? {
            try {
                val start= System.currentTimeMillis()
                val pool = AbsApplicationCewe.getDatasourcePool(context);
                val dto: DTO = DS.get(pool,media.id).get()
                val file = dto.get(DTLocalFile::class.java).get() as File

                val target = Scale.scaleToFitOutside(imageEvaluationSize, imageEvaluationSize)

                // The metadata-only decode gets dimensions without decoding pixels, and use closes
                // the native input afterwards.
                @Suppress("ConvertTwoComparisonsToRangeCheck")
                val size = NativeInput(FileInputStream(file)).use {

                    val metaOnlyOpts = DecoderOptions().apply {
                        this.onlyMeta = true
                    }

                    val meta = ImageDecoder.decode(it, metaOnlyOpts)
                    val rawDim = Dimension(
                            meta.originalDimensions[0],
                            meta.originalDimensions[1]
                    )

                    val s1 = target.apply(rawDim)
                    // Taking the larger per-axis ratio scales both sides by one factor, which
                    // keeps the aspect ratio. For example, if target gives 800x600 for 4000x3000,
                    // both ratios are 0.2 and the size is 800x600.
                    val aspectScale = max(
                            s1.width * 1.0f / rawDim.width,
                            s1.height * 1.0f / rawDim.height
                    )

                    Dimension(
                            (aspectScale * rawDim.width).toInt(),
                            (aspectScale * rawDim.height).toInt()
                    )
                }

                val mediaId = media.id.toString()

                val cache = AndroidGraphics.makeCacheAccessor(
                        AndroidGraphics.createImageDataAccessor(pool, media.id)
                )

                val bm = ImageCache.sliceImage(cache, mediaId, size.width, size.height, 0L)

                return bm


            } catch (t: Throwable) {
                // Restoring the interrupt flag lets the worker's isInterrupted check stop further
                // processing.
                if (Interrupt.traceContainsInterrupt(t)) {
                    Thread.currentThread().interrupt()
                }
                Log.e(MaicServiceUtil::class.java, t)
                return null
            }
        }

        private const val imageEvaluationSize=600
        /**
         * Computed on each access as CPUs minus one, at least 1, capped by API level: 4 on O or
         * newer, 3 on M or newer, otherwise 2. For example, 8 CPUs on O gives min(7, 4) = 4, and 2
         * CPUs gives 1.
         */
        private val workerCount: Int
            get() {
                val cpus = max(1, Runtime.getRuntime().availableProcessors() - 1)
                val vmMax: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    4
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    3
                } else {
                    2
                }
                return min(cpus, vmMax)
            }
    }








}
