/*
 * Shows the project-check preview of the state's current page: a spinner is shown first, then a
 * PPMPreviewDrawable is rendered on a background thread and handed to the view on the main thread.
 * The renderer is cached per state in a single-entry cache, and a sequence counter lets delayed
 * callbacks tell whether a newer preview has started. The drawable is rendered at low resolution
 * first, shown with touch-driven mark animation, and then refined at high resolution.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.view

import android.content.Context
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.view.MotionEvent

import de.brilaro.android.core.concurrent.main
import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.state.ProjectCheckState
import de.brilaro.cewe.applib.core.utils.UtilDrawable
import de.brilaro.cewe.applib.core.utils.viewThreads
import de.brilaro.cewe.grendelppm.util.SingleEntryCache
import de.brilaro.cewe.project.CWProject
import de.brilaro.core.concurrent.Interrupt

import java.util.concurrent.atomic.AtomicInteger

import org.slf4j.LoggerFactory

/**
 * This ViewMode uses the old PPMRenderer stuff
 */
open class ViewProjectCheckWithLegacyRenderer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AbsViewProjectCheck(context, attrs, defStyleAttr) {

    /**
     * Holds one renderer keyed by the state it was built for; showing a different state replaces
     * the entry.
     */
    private var mRenderer = SingleEntryCache<ProjectCheckState, PPMRenderer>()
    /**
     * Incremented once per rendered preview, so a delayed callback can check whether a later
     * preview has begun since it was scheduled.
     */
    private var mPreviewSequence = AtomicInteger()

    /**
     * Subclasses override this to supply another renderer for the project.
     */
    protected open fun createRenderer(project: CWProject<*>): PPMRenderer {
        return PPMRenderer(context, project)
    }

    override fun showPreview(state: ProjectCheckState, viewWidth: Int, viewHeight: Int) {
        state.currentPage?.let { page ->

            viewPreview.setOnTouchListener(null)

            val progress = UtilDrawable.createThemedCircularProgress(context)
            progress.start()
            // When an image is already shown, the spinner is layered over it, so the old preview
            // stays visible while the new one renders.
            if (viewPreview.drawable != null) {
                viewPreview.setImageDrawable(
                    LayerDrawable(
                        arrayOf(
                            viewPreview.drawable,
                            progress
                        )
                    )
                )
            } else {
                viewPreview.setImageDrawable(progress)
            }

            viewThreads.switchThreadIgnoreInterrupt {
                try {
                    // Reuses the cached renderer only when its key equals this state; otherwise it
                    // creates one and stores it under the state.
                    val renderer = mRenderer.entry?.takeIf { e -> e.first == state }?.second
                        ?: createRenderer(state.project)
                            .also { r -> mRenderer.entry = state to r }
                    val n = mPreviewSequence.incrementAndGet()

                    val img = PPMPreviewDrawable(
                        resources,
                        renderer,
                        page,
                        state.allIssues,
                        viewWidth,
                        viewHeight
                    )

                    // The low-resolution pass runs before the hand-off, so the view gets a first
                    // image quickly.
                    img.renderBaseLowRes()

                    viewThreads.main {
                        progress.stop()
                        val oldImg = viewPreview.drawable
                        viewPreview.setImageDrawable(img)
                        // Recycles the old drawable's bitmaps only after it has been replaced, so
                        // they are no longer drawn.
                        UtilDrawable.deepRecycleBitmaps(oldImg)

                        viewPreview.setOnTouchListener { pView, event ->
                            when (event.action) {
                                MotionEvent.ACTION_DOWN -> {
                                    img.animateMark(300)
                                }
                                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                                    img.animateUnmark(300)
                                }
                            }
                            // Returning false leaves the event unconsumed.
                            false
                        }
                        // Example: this preview captured n = 3; if another call raises the counter
                        // to 4 within 300 ms, this unmark is skipped.
                        main.runDelayed(300) {
                            if (n == mPreviewSequence.get()) {
                                img.animateUnmark(500)
                            }
                        }
                    }

                    // Runs on the background thread after the drawable is already displayed.
                    img.renderBaseHighRes()
                } catch (t: Throwable) {
                    // Any throwable that Interrupt.rethrow rethrows skips stopping the spinner and
                    // logging.
                    Interrupt.rethrow(t)
                    viewThreads.main { progress.stop() }
                    LoggerFactory.getLogger(javaClass)
                        .error("failed to render project check preview", t)
                }
            }
        }
    }
}
