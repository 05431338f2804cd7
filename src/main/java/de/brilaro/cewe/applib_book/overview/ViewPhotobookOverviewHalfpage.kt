package de.brilaro.cewe.applib_book.overview

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import de.brilaro.cewe.applib.book.R
import de.brilaro.cewe.applib.book.databinding.PhotobookOverviewHalfpageBinding
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame
import de.brilaro.cewe.applib.core.utils.renderExecutor.LRURenderExecutor
import de.brilaro.cewe.applib.core.utils.renderExecutor.requestRenderResultByView
import de.brilaro.cewe.grendelppm.PreviewWidget
import de.brilaro.cewe.wdyppm.v1.Group
import de.brilaro.cewe.wdyppm.v1.GroupId
import de.brilaro.cewe.wdyppm.v1.PlaneType
import de.brilaro.core.concurrent.Forked
import de.brilaro.android.core.concurrent.main
import kotlin.math.min

// Class custom view for overview book page (for left and right part).
class ViewPhotobookOverviewHalfpage @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) :
    LoadingFrame(context, attrs, defStyleAttr, defStyleRes)
{
    /**
     * Updated at the start of setModel, before rendering finishes, so it names the last requested
     * group even while loading.
     */
    var groupId: GroupId? = null //Id of the corresponding group in the current project
        private set
    /**
     * Must be assigned before setModel; otherwise the require check there throws
     * IllegalArgumentException.
     */
    lateinit var renderExecutor: LRURenderExecutor<RenderExecutorPhotobook.RenderKey, PreviewWidget.RenderResult> //Render executor, that renders the page content (photos etc.)

    private val mainLayout: View
    private val pageDeco: PageDecoration
    private lateinit var infoText: TextView   //Holds page number or page side (front, back)
    private lateinit var image: ImageView     //Image view for page content (photos etc.)
    private val folding: View //Used as folding view for cover


    /**
     * The layout is inflated with attachToRoot false, so mainLayout is not added here; it is
     * handed to switchToViewDeferred in setModel.
     */
    init
    {
        //Inflate XML layout
        val binding = PhotobookOverviewHalfpageBinding.inflate(LayoutInflater.from(context), this, false)

        //Get GUI elements
        this.mainLayout = binding.root
        this.pageDeco = binding.pageDecoration
        this.infoText = binding.infoText
        this.image = binding.image
        this.folding = binding.folding
    }


    fun setPreviewWidth(widthInPx: Int)
    {
        // The existing layout params are changed in place, which does not trigger a layout pass,
        // hence the explicit requests below.
        pageDeco.layoutParams.width = widthInPx
        pageDeco.requestLayout()
        image.requestLayout()
        requestLayout()
        invalidate()
    }


    /**
     * Sets all relevant properties and converts model data to view.
     */
    fun setModel(group: Group, rightHalf: Boolean, hasText: Boolean, layFlat: Boolean, hardCover: Boolean, generatePreview: Boolean)
    {
        //Check initialization
        require(::renderExecutor.isInitialized)

        //Show loading view
        switchToLoadingView()

        //Save id
        this.groupId = group.id

        //------------------------------

        //Set folding visibility (not dependent on the page side)
        folding.visibility = if (group.id == GroupId.Cover) VISIBLE else INVISIBLE

        //Determine gravity
        val pageDecoGravity = if (group.id == GroupId.Cover) Gravity.CENTER else if (!rightHalf) Gravity.RIGHT else Gravity.LEFT

        //Determine spine offset
        val spineOffsetInner = if (group.id == GroupId.Cover) 0 else {

            //Calculate offsets for this page
            val firstOffset = if (!rightHalf) group.id.logicalPageNumber - 3 else group.parentDocument.groups.size - group.id.logicalPageNumber - 3

            //Depending on book type
            if (layFlat) min(2, firstOffset)
            else min(2, firstOffset + 1)
        }

        //------------------------------

        //Set properties for page decoration
        pageDeco.setBookProperties(
                coverRect = group.parentDocument.getPlane(GroupId.Cover, PlaneType.RightPageCut).inset,
                pageRect = group.getPlane(PlaneType.RightPageCut).inset,
                spineRect = group.parentDocument.getPlane(GroupId.Cover, PlaneType.CoverSpineCut).inset,
                numPages = spineOffsetInner,
                rightSide = rightHalf,
                layFlat = layFlat,
                hardCover = hardCover,
                isCover = group.id == GroupId.Cover
        )

        //Set gravity for container
        val coverLayoutParams = mainLayout.layoutParams as FrameLayout.LayoutParams
        // Cover is centred, a left half hugs the right edge and a right half the left edge, so the
        // halves meet at the spine.
        coverLayoutParams.gravity = pageDecoGravity

        //------------------------------
        //Schedule view rendering

        val cond = switchToViewDeferred(mainLayout, null)

        // The render request runs off the main thread so setModel returns at once. The callback
        // can arrive on another thread, so every view change is posted through main.runNow.
        Forked.forkRunIgnoreInterrupt {

            //Request result, the callback receives the rendered page
            renderExecutor.requestRenderResultByView(this,
                    RenderExecutorPhotobook.RenderKey(group.id, rightHalf, group.hashCode())
            ) { key, value ->

                //GUI update must be on the main thread
                main.runNow {
                    //Generate and set info text
                    val infoTextString = if (!hasText) null
                    else if (key.groupId != GroupId.Cover) key.pageNumber.toString()
                    else if (key.rightSide) context.getString(R.string.photobook_overview_cover_front)
                    else context.getString(R.string.photobook_overview_cover_back)

                    // With hasText false this is null, which clears the text left over from an
                    // earlier group.
                    infoText.text = infoTextString
                    image.setImageBitmap(value.bitmap)

                    //Trigger new Measurement
                    image.requestLayout()
                    image.forceLayout()

                    // Signalled only after the text and bitmap are set, so the deferred switch
                    // from the loading view to mainLayout never shows an empty page.
                    cond.signal()
                    requestLayout()
                }
            }
        }
    }
}
