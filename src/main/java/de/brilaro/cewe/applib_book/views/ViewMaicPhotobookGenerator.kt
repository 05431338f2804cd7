/*
 * Shows the progress of turning an event's media into a photobook project, with a progress bar,
 * rotating info text and previews of the event's media. runAutogenerator stores the event id and
 * loads the previews. It then runs Autogenerator.autoGenerateProject inside a viewThreads block,
 * while a forked thread changes the info text every 8 seconds. Progress values are posted to the
 * main thread, and the result or error goes to onGenerationComplete or onGenerationFailed. On a
 * configuration change, reinit rebuilds the child views, so only this view's own bundle is saved,
 * and the stored event id is used to load the previews again.
 */
package de.brilaro.cewe.applib_book.views

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import de.brilaro.android.core.concurrent.main
import de.brilaro.android.core.utils.UtilBundle
import de.brilaro.cewe.applib.book.R
import de.brilaro.cewe.applib.book.databinding.MaicPhotobookGeneratorBinding
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.maic.service.MaicService
import de.brilaro.cewe.applib.core.maic.service.model.MaicEvent
import de.brilaro.cewe.applib.core.utils.UtilDisplay
import de.brilaro.cewe.applib.core.utils.viewThreads
import de.brilaro.cewe.applib_book.ui.task.assistent.Autogenerator
import de.brilaro.cewe.applib_book.utils.UtilPhotobook
import de.brilaro.cewe.book.CWProjectBook
import de.brilaro.core.concurrent.Forked
import de.brilaro.core.lang.ProgressCallback
import de.brilaro.dsError.GlobalErrorQueue
import de.brilaro.view_utils.ViewState

import kotlin.jvm.internal.Ref
import kotlin.math.max

class ViewMaicPhotobookGenerator @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Called from inside the generation block without being posted to the main thread, so a
     * listener that changes views must post that work itself.
     */
    var onGenerationComplete: ((cwBook: CWProjectBook) -> Unit)? = null
    var onGenerationFailed: ((t: Throwable) -> Unit)? = null

    /**
     * Both values go unchanged into Autogenerator.autoGenerateProject.
     */
    data class GeneratorConfig(
        val articleId: Int, val designStyle: String
    )

    /**
     * Id from the last runAutogenerator call. It is saved under "event" so that a restored view
     * can load the previews again.
     */
    private var mCurrentMaicEvent: String? = null

    /**
     * Each reinit assigns these again, so any reference held to an earlier child becomes stale
     * after a configuration change.
     */
    private lateinit var productImage: ViewMaicAutogeneratorEvent
    private lateinit var progress: ProgressBar
    private lateinit var infoText: TextView

    private val defaultGeneratorConfig = GeneratorConfig(
        articleId = UtilPhotobook.getDefaultPhotobookArticleId(context),
        designStyle = "125115"
    )

    /**
     * Removes the old children, then inflates with attachToRoot false and adds the root by hand.
     * It must run before progress, infoText or productImage are used, which init ensures.
     */
    fun reinit() {
        removeAllViews()
        val binding: MaicPhotobookGeneratorBinding = MaicPhotobookGeneratorBinding.inflate(
            LayoutInflater.from(context), this, false
        )

        addView(binding.root)

        productImage = binding.event
        productImage.setTextVisible(false)

        progress = binding.progress

        infoText = binding.infoText
    }

    /**
     * State is read before reinit because reinit throws away the current progress bar. Restoring
     * then copies the saved progress onto the new bar.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        val state = onSaveInstanceState()
        reinit()
        onRestoreInstanceState(state)
    }

    // children are re-inflated, so only this view's own state is saved and restored
    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
        dispatchFreezeSelfOnly(container)
    }

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        dispatchThawSelfOnly(container)
    }

    /**
     * The keys "super", "progress" and "event" must match the ones read in onRestoreInstanceState.
     */
    override fun onSaveInstanceState(): Parcelable? {
        val b = UtilBundle.BundleBuilder(null)
        b.putParcelable("super", super.onSaveInstanceState())
        b.putParcelable("progress", ViewState.save(progress))
        b.putString("event", mCurrentMaicEvent)
        return b.bundle
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // Expects the Bundle built by onSaveInstanceState; any other Parcelable makes this cast
        // throw ClassCastException.
        val b = state as Bundle
        super.onRestoreInstanceState(b.getParcelable("super"))
        ViewState.restore(progress, b.getParcelable<Bundle>("progress"))
        mCurrentMaicEvent = b.getString("event")
        // Runs only if a generation had been started. Reloading uses a fork because
        // setMaicEventImages asks the service for the event and can throw InterruptedException.
        mCurrentMaicEvent?.let {
            viewThreads.forkIgnoreInterrupt({ setMaicEventImages(it) })
        }
    }

    init {
        reinit()
        progress.progress = 0
    }

    /**
     * Looks up the event on the calling thread and posts only the view updates to the main thread.
     * If the event is missing, the RuntimeException is thrown before runAutogenerator's try, so it
     * reaches GlobalErrorQueue.call and not onGenerationFailed.
     */
    @Throws(InterruptedException::class)
    fun setMaicEventImages(maicEventId: String) {
        val service = MaicService.getInstance(context)
        val event: MaicEvent = service.getEvent(maicEventId) ?: run {
            throw RuntimeException("event not found: $maicEventId")
        }
        main.runLater {
            productImage.setNumPreviews(event.media.size)
            productImage.setEvent(event)
        }
    }

    fun runAutogenerator(maicEventId: String, config: GeneratorConfig = defaultGeneratorConfig) {
        mCurrentMaicEvent = maicEventId
        viewThreads.switchThreadIgnoreInterrupt({

            GlobalErrorQueue.call(context) {
                setMaicEventImages(maicEventId)

                // Declared outside try so that finally can stop the text thread even if startup
                // fails.
                var thread: Thread? = null
                try {
                    // Posted to the view's thread. The matching clearScreenOn in finally runs on
                    // success and on failure.
                    post { UtilDisplay.keepScreenOn(context) }
                    AbsApplicationCewe.getAnalytics(context).eventMAICBookGeneratorStarted()

                    thread = startInfoTextThread()

                    val cwBook = Autogenerator.autoGenerateProject(
                        context,
                        config.articleId,
                        maicEventId,
                        config.designStyle,
                        object : ProgressCallback<Float> {
                            // Reports no cancellation to the autogenerator, and interrupt does
                            // nothing.
                            override fun isInterrupted(): Boolean {
                                return false
                            }

                            override fun interrupt() {

                            }

                            override fun notifyProgress(value: Float?) {
                                main.runLater {
                                    // Scales the 0..1 fraction and truncates it. For example,
                                    // 0.427 becomes 42.
                                    progress.progress = (value!! * 100).toInt()
                                }
                            }

                        })
                    onGenerationComplete?.invoke(cwBook)
                } catch (e: Throwable) {
                    onGenerationFailed?.invoke(e)
                } finally {
                    // The interrupt ends the info text loop, which breaks when Thread.sleep throws
                    // InterruptedException.
                    thread?.let {
                        if (!it.isInterrupted) {
                            it.interrupt()
                        }
                    }

                    post { UtilDisplay.clearScreenOn(context) }
                }
            }
        })
    }

    /**
     * Step starts at -1, so the first text shown is step 0. If the interrupt arrives while the
     * thread is not sleeping, the flag stays set and the next sleep throws at once, so the loop
     * still ends. The ObjectRef holds the current text for the posted lambda.
     */
    internal fun startInfoTextThread(): Thread = Forked.fork({
        var step = -1

        val text = Ref.ObjectRef<ProgressText>()
        while (true) {
            step++

            text.element = ProgressText.fromStep(step)
            main.runLater {
                infoText.text = text.element.getText(context)
            }

            try {
                Thread.sleep(INFO_TEXT_INTERVAL)
            } catch (e: InterruptedException) {
                break // interrupted once generation has finished
            }


        }
    })

    internal data class ProgressText(
        val text: Int,
    ) {
        companion object {
            fun fromStep(step: Int): ProgressText {
                // Cycles through the five texts. For example, step 7 gives 7 % 5 = 2, which is
                // step_2.
                return steps.get(step % steps.size)
            }

            private val steps = arrayOf(
                ProgressText(R.string.cfb_creator_progress_step_0),
                ProgressText(R.string.cfb_creator_progress_step_1),
                ProgressText(R.string.cfb_creator_progress_step_2),
                ProgressText(R.string.cfb_creator_progress_step_3),
                ProgressText(R.string.cfb_creator_progress_step_4)
            )
        }

        fun getText(context: Context) = context.resources.getString(text)

        // Adds 100 ms per character beyond 55. A 70-character text gives (70 - 55) * 100 = 1500
        // ms, and any text of 55 characters or fewer gives 0.
        fun getExtraTime(context: Context) =
            INFO_TEXT_EXTRA_TIME_PER_CHAR * max(0, getText(context).length - INFO_TEXT_EXTRA_TIME_CHARS_BASELINE)

    }

    companion object {
        private const val INFO_TEXT_EXTRA_TIME_CHARS_BASELINE = 55
        private const val INFO_TEXT_EXTRA_TIME_PER_CHAR = 100L
        /**
         * Time between info text changes, and how long the thread sleeps each turn.
         */
        private const val INFO_TEXT_INTERVAL = 8_000L // in ms
    }
}
