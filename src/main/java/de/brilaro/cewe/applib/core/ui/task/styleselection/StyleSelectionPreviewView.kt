/*
 * Shows a horizontally paged, snapping list of preview images for one style, together with its
 * name, feature icons, an optional design id and tab indicators, and hides them behind a loading
 * view while previews are fetched. display() takes a new load number and fills the fixed data at
 * once. It then asks a PreviewLoader for image ids on a worker thread and applies the results on
 * the main thread, but only if no newer display() call has started since. Item taps and long
 * presses from the Adapter pass through SimpleEvent registrations to the listeners set on this
 * view, and scrolling fires previewChangedSignal.
 */
package de.brilaro.cewe.applib.core.ui.task.styleselection

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.isNotEmpty
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import de.brilaro.android.core.concurrent.main
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.databinding.StyleSelectionPreviewImageViewBinding
import de.brilaro.cewe.applib.core.databinding.StyleSelectionPreviewViewBinding
import de.brilaro.cewe.applib.core.utils.SimpleEvent
import de.brilaro.cewe.applib.core.utils.UtilTabLayout
import de.brilaro.cewe.applib.core.utils.viewThreads
import de.brilaro.core.concurrent.Forked
import de.brilaro.core.concurrent.FutureCallback
import de.brilaro.core.concurrent.ListenableFuture
import de.brilaro.ds.onlineassets.FeaturesOnlineAssets
import de.brilaro.uni_image.BaseUniImage
import de.brilaro.uni_image.UniImage
import de.brilaro.view_utils.ViewState
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min
import std.datasource.DTO
import std.datasource.abstractions.dao.DTDisplayName
import std.datasource.abstractions.dao.DTId
import std.datasource.abstractions.dao.DTTags
import std.datasource.abstractions.dao.Id

/**
 * A FrameLayout holding a loading view and a recyclerView showing all the provided pages
 */
class StyleSelectionPreviewView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Generation counter for display(). Each call takes a new value, and delayed main-thread work
     * compares its captured value with the current one. For example, display(A) takes 1 and
     * display(B) takes 2, so A's late previews see 1 != 2 and are dropped.
     */
    private val loadId = AtomicInteger(0)

    /** Listeners set on this view; the adapter's item clicks are forwarded to them */
    private var _click: View.OnClickListener? = null
    private var _longClick: View.OnLongClickListener? = null
    /**
     * Forwarders registered once per adapter. They read the underscore fields at event time, so a
     * listener set later takes effect without touching the adapter.
     */
    private val click = object : View.OnClickListener {
        override fun onClick(v: View) {
            _click?.onClick(v)
        }
    }
    /**
     * Long presses arrive from the adapter as onClick calls and are handed to the long-click
     * listener. Its Boolean result is dropped, because the item itself already reports the press
     * as consumed.
     */
    private val longClick = object : View.OnClickListener {
        override fun onClick(v: View) {
            _longClick?.onLongClick(v)
        }
    }

    //region Base
    private val binding = StyleSelectionPreviewViewBinding.inflate(
        LayoutInflater.from(context),
        this,
        true
    )
    private val snap = PagerSnapHelper()
    /**
     * Assigned in init once the tab layout is wired to the recycler view. update() is called
     * whenever a new adapter is installed, so the tabs follow the page count.
     */
    private val tabLayoutHandle: UtilTabLayout.RecyclerViewHandle

    /**
     * The setter also runs during init, which is why binding must be declared above the init
     * block.
     */
    var showDesignFeatures: Boolean = true
        set(value) {
            field = value
            updateDesignFeatureVisibility()
        }

    init {
        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.StyleSelectionPreviewView,
            defStyleAttr,
            0
        )
        try {
            // Defaults to true when the XML attribute is absent.
            showDesignFeatures = typedArray.getBoolean(
                R.styleable.StyleSelectionPreviewView_showDesignFeatures,
                true
            )
        } finally {
            // Recycled in finally so the TypedArray is returned even if reading it throws.
            typedArray.recycle()
        }

        tabLayoutHandle =
            UtilTabLayout.setupWithRecyclerView(binding.recyclerView, binding.tabLayout)

        val recyclerViewLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        recyclerViewLayoutManager.isItemPrefetchEnabled = true
        binding.recyclerView.layoutManager = recyclerViewLayoutManager
        snap.attachToRecyclerView(binding.recyclerView)
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Runs on every scroll step, not only when a page settles, so listeners may be
                // called many times during one swipe.
                previewChangedSignal.onPreviewChanged(this@StyleSelectionPreviewView)
            }
        })
    }

    private fun setLoading(loading: Boolean) {
        if (loading) {
            binding.loadingView.show()
            binding.recyclerView.isVisible = false
            binding.tabLayout.isVisible = false
        } else {
            binding.recyclerView.isVisible = true
            // Tabs appear only with at least two pages. With no adapter yet, or with a single
            // page, they stay hidden.
            binding.tabLayout.isVisible = binding.recyclerView.adapter?.let { it.itemCount > 1 } ?: false
            binding.loadingView.hide()
        }
    }

    fun interface PreviewLoader {
        fun loadPreviews(context: Context, style: DTO): ListenableFuture<List<Id>>
    }

    /**
     * Receives the long side divided by the short side of a loaded bitmap, so the value is at
     * least 1 and does not reveal orientation.
     */
    fun interface PreviewAspectRatio {
        fun onAspectRatio(aspectRatio: Float)
    }

    /**
     * If saveState is given it must be a Bundle. It is passed to ViewState.restore only after the
     * new adapter is installed, so the restored state applies to the loaded pages.
     */
    fun display(
        loader: PreviewLoader,
        onAspectRatio: PreviewAspectRatio,
        style: DTO,
        saveState: Parcelable? = null,
    ) {
        val thisLoadId = loadId.incrementAndGet()
        currentStyle = style
        // The loading view and the fixed data update synchronously, before any background work
        // starts.
        setLoading(true)
        updateFixedData(style)

        viewThreads.switchThreadIgnoreInterrupt(object : Forked.Job {
            override fun run() {
                // Outside the live server mode, a style whose id segment 2 is listed in
                // photobookWhiteList gets an extra icon. The icon is added after updateFixedData
                // has cleared the container, and only if this load is still current.
                if (AbsApplicationCewe.getServerMode(context) != AbsApplicationCewe.ServerMode.Live) {
                    val id = style.get(DTId::class.java)
                    if (id.isOk() && photobookWhiteList.contains(id.get().getSegment(2))) {
                        main.runLater {
                            if (thisLoadId == loadId.get()) {
                                val designFeatureView =
                                    DesignFeatureView(context).apply {
                                        setup(R.drawable.ic_feature_whitelist)
                                    }
                                binding.designFeatures.addView(designFeatureView)
                                updateDesignFeatureVisibility()
                            }
                        }
                    }
                }
                // The configuration is read on the worker thread, and the design id view is then
                // shown or hidden on the main thread.
                val showIds = AbsApplicationCewe.getMConfiguration(context).getPhotoworldConfiguration().showDesignIds()
                main.runLater {
                    if (thisLoadId == loadId.get()) {
                        if(showIds){
                            binding.designId.text = style.get(DTId::class.java).get().getSegment(2)
                            binding.designId.isVisible = true
                        } else {
                            binding.designId.isVisible = false
                        }
                    }
                }

                // onFailure does nothing, so after a failed load the loading view stays up until
                // the next display().
                loader.loadPreviews(context, style)
                    .addCallback(object : FutureCallback<List<Id>> {
                        override fun onSuccess(list: List<Id>) {
                            main.runLater {
                                if (thisLoadId == loadId.get()) {
                                    val adapter = Adapter(list, object : BaseUniImage.OnBitmapListener {
                                        override fun onBitmap(bitmap: Bitmap) {
                                            // For a 1200x800 bitmap, 1200 / 800 gives 1.5. This
                                            // runs for each bitmap the image views deliver, so the
                                            // callback can fire repeatedly.
                                            val ratio = max(bitmap.width.toFloat(), bitmap.height.toFloat()) / min(
                                                bitmap.width.toFloat(), bitmap.height.toFloat()
                                            )
                                            onAspectRatio.onAspectRatio(ratio)
                                        }
                                    })
                                    // Registered weakly, while this view keeps the forwarders in
                                    // its own fields, so forwarding lasts as long as the view.
                                    SimpleEvent.register(adapter.click, WeakReference(click))
                                    SimpleEvent.register(adapter.longClick, WeakReference(longClick))
                                    binding.recyclerView.adapter = adapter
                                    // A cache as large as the page count keeps every created page
                                    // bound, so swiping back does not rebind or reload it.
                                    binding.recyclerView.setItemViewCacheSize(adapter.itemCount)
                                    // A single page gets no overscroll effect.
                                    binding.recyclerView.overScrollMode = if (adapter.itemCount <= 1) {
                                        RecyclerView.OVER_SCROLL_NEVER
                                    } else {
                                        RecyclerView.OVER_SCROLL_IF_CONTENT_SCROLLS
                                    }
                                    tabLayoutHandle.update()
                                    if (saveState != null) {
                                        ViewState.restore(this@StyleSelectionPreviewView, saveState as Bundle)
                                    }
                                    setLoading(false)
                                }
                            }
                        }

                        override fun onFailure(throwable: Throwable) = Unit
                    })
            }
        })
    }

    private fun updateFixedData(style: DTO) {
        binding.designName.text = style.get(DTDisplayName::class.java).get("")
        // A blank or missing display name hides the name view.
        binding.designName.isVisible = binding.designName.text.isNotBlank()

        // Clears the icons of the previous style, including any whitelist icon.
        binding.designFeatures.removeAllViews()

        // Tag strings that FeaturesOnlineAssets does not recognise are dropped, and the set
        // removes duplicate features.
        style.get(
            DTTags::class.java
        ).getOrDefault(ArrayList()).mapNotNull { s -> FeaturesOnlineAssets.fromString(s) }.toHashSet()
            .forEach {
                try {
                    val icon: Int = DesignFeature.icon(it)
                    val designFeatureView = DesignFeatureView(context)
                    designFeatureView.setup(icon)
                    binding.designFeatures.addView(designFeatureView)
                } catch (e: DesignFeature.DesignFeatureNotFound) {
                    // features without an icon are not shown
                }
            }
        updateDesignFeatureVisibility()
    }

    private fun updateDesignFeatureVisibility() {
        // Visible only when enabled and when at least one icon exists.
        binding.designFeatures.isVisible = showDesignFeatures && binding.designFeatures.isNotEmpty()
    }

    /**
     * Read from resources at construction and compared with segment 2 of style ids in display().
     */
    private val photobookWhiteList: List<String> =
        context.resources.getStringArray(R.array.cfb_style_whitelist).toList()
    /**
     * Set at the start of display(), before its previews have loaded.
     */
    var currentStyle: DTO? = null
        private set

    class Adapter(val ids: List<Id>, private val onBitmapListener: BaseUniImage.OnBitmapListener) :
        RecyclerView.Adapter<Adapter.ViewHolder>() {
        /**
         * generation increases on each bind so that async callbacks meant for an earlier binding
         * of this recycled holder can be ignored.
         */
        class ViewHolder(val view: UniImage, var generation: AtomicInteger = AtomicInteger(0)) :
            RecyclerView.ViewHolder(view)

        /**
         * Event dispatchers that the outer view registers its forwarders on for each new adapter.
         */
        val click: View.OnClickListener = SimpleEvent.create(View.OnClickListener::class.java)
        val longClick: View.OnClickListener = SimpleEvent.create(View.OnClickListener::class.java)

        override fun getItemCount(): Int = ids.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val binding = StyleSelectionPreviewImageViewBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            binding.imageView.setOnBitmapListener(onBitmapListener)
            val v = binding.root
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Example: the holder is bound for page 0 and gets 1, then rebound for page 3 and gets
            // 2. A late error from page 0 sees 2 != 1 and leaves page 3 alone.
            val _generation = holder.generation.incrementAndGet()
            holder.view.setLoading()
            // The id's string form serves as the image URI.
            holder.view.setImageURI(ids[position].toString())
            holder.view.setOnClickListener { v -> click.onClick(v) }
            // Returning true consumes the long press, so no tap follows it.
            holder.view.setOnLongClickListener { v ->
                longClick.onClick(v)
                true
            }
            holder.view.setOnErrorListener(object : BaseUniImage.OnErrorListener {
                override fun onError(e: Throwable){
                    // Posted to the view's thread, and only applied if no rebind happened since
                    // this bind.
                    holder.view.post {
                        if(holder.generation.get() == _generation)
                        {
                            holder.view.setLoading()
                        }
                    }
                }
            })
        }
    }
    //endregion

    //region EVENTS
    fun interface PreviewChanged {
        fun onPreviewChanged(previewView: StyleSelectionPreviewView)
    }

    /**
     * Dispatcher fired from the scroll listener in init with this view as the argument.
     */
    val previewChangedSignal: PreviewChanged = SimpleEvent.create(PreviewChanged::class.java)
    //endregion


    override fun setOnClickListener(l: View.OnClickListener?) {
        super.setOnClickListener(l)
        // super stores the listener on this frame. The copy in _click lets taps on the page
        // images, which do not reach this frame, call the same listener.
        _click = l
    }

    override fun setOnLongClickListener(l: View.OnLongClickListener?) {
        super.setOnLongClickListener(l)
        // Kept so that long presses on the page images reach the same listener as long presses on
        // this frame.
        _longClick = l
    }

}
