/*
 * Shows one MAIC event as a preview plus a title that is resolved on a worker thread and then
 * posted to the main thread. Its two shadows fade in step with the preview's content alpha. The
 * styled attributes textVisible (default true) and numPreviewImages (default 3) are applied once
 * during construction.
 */
package de.brilaro.cewe.applib_book.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import de.brilaro.android.core.concurrent.main
import de.brilaro.cewe.applib.book.R
import de.brilaro.cewe.applib.book.databinding.ViewMaicAutogeneratorEventBinding
import de.brilaro.cewe.applib.core.maic.service.MaicService
import de.brilaro.cewe.applib.core.maic.service.model.MaicEvent
import de.brilaro.cewe.applib.core.maic.views.ViewMaicEvent
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame
import de.brilaro.cewe.applib.core.ui.views.MaskedFrameLayout
import de.brilaro.cewe.applib.core.utils.SimpleEvent
import de.brilaro.core.concurrent.Forked
import de.brilaro.core.concurrent.ThreadUtils
import de.brilaro.view_shadow.ShadowFrame

import java.lang.ref.WeakReference

class ViewMaicAutogeneratorEvent @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : MaskedFrameLayout(context, attrs, defStyleAttr) {
    /**
     * Worker thread that resolves the current event's name; it is replaced on every setEvent.
     */
    var namer: Thread? = null

    val event: ViewMaicEvent
    val title: TextView
    val shadow: ShadowFrame
    val shadow2: View

    /**
     * Kept in a field because it is registered only through a WeakReference; without this strong
     * reference it could be collected and the shadows would stop following the alpha.
     */
    private val onEventAlphaChanged: LoadingFrame.OnContentAlphaChanged

    init {
        val binding = ViewMaicAutogeneratorEventBinding.inflate(LayoutInflater.from(context), this, false)
        addView(binding.root)
        event = binding.event
        title = binding.title
        shadow = binding.shadowFrame
        shadow2 = binding.shadowFrame2

        // Shadows start fully transparent until the preview reports its content alpha.
        shadow.setShadowAlpha(0)

        onEventAlphaChanged = object : LoadingFrame.OnContentAlphaChanged {
            override fun onContentAlphaChanged(f: Float) {
                // Maps alpha 0..1 onto 0..255; f = 0.5 gives 127.
                shadow.setShadowAlpha((255f*f).toInt())
                shadow2.alpha = f
            }
        }
        SimpleEvent.register(event.onEventAlphaChanged, WeakReference(onEventAlphaChanged))
        val a = context.obtainStyledAttributes(attrs, R.styleable.ViewMaicAutogeneratorEvent, defStyleAttr, 0)
        try {
            setTextVisible(a.getBoolean(R.styleable.ViewMaicAutogeneratorEvent_textVisible, true))
            setNumPreviews(a.getInteger(R.styleable.ViewMaicAutogeneratorEvent_numPreviewImages, 3))
        } finally {
            a.recycle()
        }
    }


    fun setNumPreviews(numPreviews: Int) {
        event.setNumPreviewImages(numPreviews)
    }

    /**
     * Synchronized so that concurrent calls read and replace namer one at a time.
     */
    @Synchronized
    fun setEvent(event: MaicEvent) {
        this.event.setEvent(event)
        // Title stays empty until the background name lookup finishes.
        title.text = ""

        // The previous namer is passed along with the new job, and the thread that is returned
        // becomes the new namer.
        namer = ThreadUtils.switchThreadIgnoreInterrupt(namer, object : Forked.Job{
            override fun run() {
                val newTitle = MaicService.getInstance(context).name(event)
                main.runLater(object : Runnable{
                    override fun run() {
                        // Posted to the main thread because the view may only be changed there.
                        title.text = newTitle
                    }
                })
            }
        })
    }

    fun setTextVisible(visible: Boolean) {
        title.visibility = if (visible) VISIBLE else GONE
    }
}
