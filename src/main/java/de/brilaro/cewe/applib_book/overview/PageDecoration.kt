package de.brilaro.cewe.applib_book.overview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import de.brilaro.android.core.concurrent.main
import de.brilaro.cewe.applib.book.R
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ViewFixedAspectRatio
import de.brilaro.view_shadow.ShadowFrame

/**
 * Draws the artwork around a photobook page (spine, page edges, stacked pages). Children are added to
 * the inner content frame, which lies inside a cover frame with a fixed aspect ratio.
 */
class PageDecoration @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) :
    ShadowFrame(context, attrs, defStyleAttr) {

    /**
     * Set whenever book data or properties change, because the bounds may stay the same. onLayout
     * then recomputes the margins even when changed is false.
     */
    var forceRelayout: Boolean = false
    var artworkProperties: ArtworkProperties = ArtworkProperties(false, false)
    var artworkRuntimeData: ArtworkRuntimeData = ArtworkRuntimeData()
    /**
     * Stays null while init inflates the layout, so addView hands those views to this view
     * instead.
     */
    var contentFrame: FrameLayout? = null
    lateinit var coverFrame: ViewFixedAspectRatio

    init {
        // ViewGroups skip their own draw pass by default; this turns it on.
        setWillNotDraw(false)
        inflate(context, R.layout.book_page_decoration, this)

        contentFrame = findViewById(R.id.content_frame)
        coverFrame = findViewById(R.id.cover_frame)

        // Default properties, so the padding and shadow inset are set before setBookProperties is
        // called.
        applyArtworkProperties(artworkProperties)
    }

    fun applyArtworkProperties(artworkProperties: ArtworkProperties) {
        this.artworkProperties = artworkProperties
        // Padding mirrors the shadow inset, so children are laid out inside the area the inset
        // leaves.
        setPadding(artworkProperties.shadowInset.left, artworkProperties.shadowInset.top, artworkProperties.shadowInset.right, artworkProperties.shadowInset.bottom)
        shadowInset = artworkProperties.shadowInset
        forceRelayout = true
        invalidate()
        requestLayout()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        if (changed || forceRelayout) {
            forceRelayout = false
            contentFrame!!.apply {
                // The margins are applied through main.runLater rather than within this layout
                // pass. pageInset is also filled in here, so until this runs the stacked pages
                // have zero width.
                main.runLater {
                    val contentLayoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

                    // Pixels per cover unit across the cover frame: 940 px over a cover 470 wide
                    // gives 2.
                    val scaleX = coverFrame.width.toFloat() / artworkRuntimeData.coverRect.width
                    val scaleY = coverFrame.height.toFloat() / artworkRuntimeData.coverRect.height

                    val diffWidth = artworkRuntimeData.coverRect.width - artworkRuntimeData.pageRect.width
                    val diffHeight = artworkRuntimeData.coverRect.height - artworkRuntimeData.pageRect.height

                    val scaledDiffHeight = scaleY * diffHeight

                    // Each stacked page strip is a quarter of the width by which the cover exceeds
                    // the page, in cover units: a cover 420 wide and a page 400 wide give 5.
                    artworkRuntimeData.pageInset = diffWidth / 4
                    if (artworkRuntimeData.isCover) {
                        contentLayoutParams.leftMargin = 0
                        contentLayoutParams.rightMargin = 0

                        contentLayoutParams.topMargin = 0
                        contentLayoutParams.bottomMargin = 0
                    } else {
                        if (artworkRuntimeData.rightSide) {
                            // Leaves room for the stacked pages on the outer side: a width
                            // difference of 20 at scale 2 gives 40 px.
                            contentLayoutParams.rightMargin = (diffWidth * scaleX).toInt()
                            contentLayoutParams.leftMargin = 0
                        } else {
                            contentLayoutParams.leftMargin = (diffWidth * scaleX).toInt()
                            contentLayoutParams.rightMargin = 0
                        }

                        // The height difference is split evenly and truncated before halving, so
                        // 41 px gives 20 at the top and 20 at the bottom.
                        contentLayoutParams.topMargin = scaledDiffHeight.toInt() / 2
                        contentLayoutParams.bottomMargin = contentLayoutParams.topMargin
                    }

                    // Replaces contentFrame's params from the layout with MATCH_PARENT plus these
                    // margins.
                    layoutParams = contentLayoutParams
                    requestLayout()
                }
            }
        }
    }

    /**
     * Configures the decoration for a page of a book.
     *
     * @param coverRect The rectangle of the whole cover artwork.
     *
     * @param pageRect The rectangle of this page.
     *
     * @param spineRect The rectangle of the spine; half of its width is drawn as spine indicator.
     *
     * @param numPages Controls the stacked pages drawn beside this page; below 0 none are drawn.
     *
     * @param rightSide Whether this page lies on the right side of the book; otherwise the artwork is
     * mirrored.
     *
     * @param layFlat Selects the page gradient for lay-flat books.
     *
     * @param hardCover Adds the extra cover size of a hardcover.
     *
     * @param isCover Whether this is the cover, which is drawn without page shadow and spine indicator.
     */
    fun setBookProperties(
        coverRect: de.brilaro.cewe.wdyppm.v1.Rect,
        pageRect: de.brilaro.cewe.wdyppm.v1.Rect,
        spineRect: de.brilaro.cewe.wdyppm.v1.Rect,
        numPages: Int,
        rightSide: Boolean,
        layFlat: Boolean,
        hardCover: Boolean,
        isCover: Boolean
    ) {
        artworkProperties = ArtworkProperties(hardCover, layFlat)
        // Hardcover example: a 400 x 300 cover gives 470 / 325 ≈ 1.45. Only half the vertical
        // extra enters the ratio.
        coverFrame.setAspectRatio((coverRect.width + artworkProperties.coverExtraSizeHorz) / (coverRect.height + artworkProperties.coverExtraSizeVert / 2.0f))

        // on the left side the shadow goes to the other edge
        if (!rightSide) {
            // Left pages are mirrored, so the shadow inset moves to the left edge: (0,2,5,5)
            // becomes (5,2,0,5). A fresh ArtworkProperties is built on every call, so the swap
            // never compounds. It must precede applyArtworkProperties, which copies the inset into
            // the padding.
            artworkProperties.shadowInset.left = artworkProperties.shadowInset.right
            artworkProperties.shadowInset.right = 0
        }

        applyArtworkProperties(artworkProperties)

        val spineWidth = spineRect.width / 2.0f

        // shift by half the spine and grow by the extra cover size
        val adjCoverRect = de.brilaro.cewe.wdyppm.v1.Rect(coverRect)
        if (!isCover) {
            // Only the left edge moves, so the cover grows by half the spine. The page rect below
            // moves as a whole: a spine of 20 shifts it 10 to the left.
            adjCoverRect.left -= spineRect.width / 2.0f
            adjCoverRect.right += artworkProperties.coverExtraSizeHorz
            // The vertical extra is split over both edges: 50 grows the rect by 25 at the top and
            // 25 at the bottom.
            adjCoverRect.top -= artworkProperties.coverExtraSizeVert / 2.0f
            adjCoverRect.bottom += artworkProperties.coverExtraSizeVert / 2.0f
        }
        val adjPageRect = de.brilaro.cewe.wdyppm.v1.Rect(pageRect)
        if (!isCover) {
            adjPageRect.left -= spineRect.width / 2.0f
            adjPageRect.right -= spineRect.width / 2.0f
        }

        // The white fill becomes coverRectPaint for the stacked page strips.
        val rectPaint = Paint()
        rectPaint.color = Color.WHITE
        rectPaint.style = Paint.Style.FILL

        // Becomes pageRectPaint for the page edges. Its stroke width is reset on every draw.
        val sideIndicatorPaint = Paint()
        sideIndicatorPaint.color = Color.LTGRAY
        sideIndicatorPaint.style = Paint.Style.STROKE
        sideIndicatorPaint.strokeWidth = 1.0f

        val spineIndicatorPaint = Paint()
        spineIndicatorPaint.color = Color.DKGRAY
        spineIndicatorPaint.style = Paint.Style.STROKE


        // pageInset starts at 0 and is filled in by onLayout.
        artworkRuntimeData = ArtworkRuntimeData(
            spineWidth, numPages, adjCoverRect, adjPageRect,
            rectPaint, sideIndicatorPaint, spineIndicatorPaint, 0.0f, rightSide, isCover
        )
        forceRelayout = true
        invalidate()
        requestLayout()
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Children are drawn first, so the decoration lies on top of them.
        super.dispatchDraw(canvas)

        canvas.save()
        try {
            // The origin becomes the page top: coverFrame's corner plus contentFrame's top offset,
            // which is its top margin.
            canvas.translate(coverFrame.left.toFloat(), coverFrame.top.toFloat())
            canvas.translate(0.0f, contentFrame!!.top.toFloat())

            // Translating before scaling keeps the mirrored origin at the coverFrame's right edge.
            // In the other order the shift would itself be mirrored.
            if (!artworkRuntimeData.rightSide) {
                // mirror artwork
                canvas.translate(coverFrame.width.toFloat(), 0.0f)
                canvas.scale(-1.0f, 1.0f)
            }

            // scale ourselves in the ppm coordinate system for drawing
            val scaleX = coverFrame.width.toFloat() / artworkRuntimeData.coverRect.width
            val scaleY = coverFrame.height.toFloat() / artworkRuntimeData.coverRect.height
            canvas.scale(scaleX, scaleY)

            // draw spine
            artworkRuntimeData.spineIndicatorPaint.strokeWidth = 1.0f / scaleX
            canvas.drawLine(0f, 0f, 0f, artworkRuntimeData.pageRect.height, artworkRuntimeData.spineIndicatorPaint)

            // draw the page shadow and the page edges
            if (artworkRuntimeData.numPages >= -1 && !artworkRuntimeData.isCover) {
                artworkProperties.shadowGradientDrawable.bounds = Rect(0, 0, artworkRuntimeData.pageRect.width.toInt(), artworkRuntimeData.pageRect.height.toInt())
                artworkProperties.shadowGradientDrawable.draw(canvas)
            }
            // Only the top, right and bottom edges are drawn. The spine side at x = 0 has its own
            // line.
            if (artworkRuntimeData.numPages >= -1) {
                val pageRect = Rect(0, 0, artworkRuntimeData.pageRect.width.toInt(), artworkRuntimeData.pageRect.height.toInt())
                artworkRuntimeData.pageRectPaint.strokeWidth = 3.0f / scaleX
                canvas.drawLine(
                    pageRect.left.toFloat(),
                    pageRect.top.toFloat(),
                    pageRect.right.toFloat(),
                    pageRect.top.toFloat(),
                    artworkRuntimeData.pageRectPaint
                )
                canvas.drawLine(
                    pageRect.right.toFloat(),
                    pageRect.top.toFloat(),
                    pageRect.right.toFloat(),
                    pageRect.bottom.toFloat(),
                    artworkRuntimeData.pageRectPaint
                )
                canvas.drawLine(
                    pageRect.left.toFloat(),
                    pageRect.bottom.toFloat(),
                    pageRect.right.toFloat(),
                    pageRect.bottom.toFloat(),
                    artworkRuntimeData.pageRectPaint
                )
            }
            // stacked pages beside the current page
            val curImageLeaf = artworkRuntimeData.numPages
            if (curImageLeaf >= 0) {
                // The range is inclusive, so there are numPages + 1 strips. With pageInset 5 and a
                // page width of 400, strip i covers 400 + 5i to 405 + 5i.
                for (i in 0..curImageLeaf) {
                    val relLeft = i * artworkRuntimeData.pageInset
                    val abRect = RectF(
                        artworkRuntimeData.pageRect.width + relLeft, 0.0f,
                        artworkRuntimeData.pageRect.width + relLeft + artworkRuntimeData.pageInset,
                        artworkRuntimeData.pageRect.height
                    )
                    // This is a whole page shifted right by pageInset × (i + 1). The clip shows
                    // its gradient only inside the strip, while its edges are drawn after restore
                    // and are not clipped.
                    val pageRect = Rect(
                        (artworkRuntimeData.pageInset + relLeft).toInt(), 0,
                        (artworkRuntimeData.pageRect.width + relLeft + artworkRuntimeData.pageInset).toInt(),
                        artworkRuntimeData.pageRect.height.toInt()
                    )
                    artworkProperties.shadowGradientDrawable.bounds = pageRect
                    // Scopes the clip to one strip.
                    canvas.save()
                    try {
                        canvas.drawRect(abRect, artworkRuntimeData.coverRectPaint)
                        canvas.clipRect(RectF(abRect))
                        artworkProperties.shadowGradientDrawable.draw(canvas)
                    } finally {
                        canvas.restore()
                    }
                    artworkRuntimeData.pageRectPaint.strokeWidth = 3.0f / scaleX
                    canvas.drawLine(
                        pageRect.left.toFloat(),
                        pageRect.top.toFloat(),
                        pageRect.right.toFloat(),
                        pageRect.top.toFloat(),
                        artworkRuntimeData.pageRectPaint
                    )
                    canvas.drawLine(
                        pageRect.right.toFloat(),
                        pageRect.top.toFloat(),
                        pageRect.right.toFloat(),
                        pageRect.bottom.toFloat(),
                        artworkRuntimeData.pageRectPaint
                    )
                    canvas.drawLine(
                        pageRect.left.toFloat(),
                        pageRect.bottom.toFloat(),
                        pageRect.right.toFloat(),
                        pageRect.bottom.toFloat(),
                        artworkRuntimeData.pageRectPaint
                    )
                }
            }

            // draws spine indicator
            if (!artworkRuntimeData.isCover) {
                val sw = 1.5f / scaleY
                artworkRuntimeData.spineIndicatorPaint.strokeWidth = sw
                // Sets the flag on the shared paint, so it stays set for later draws, including
                // the spine line.
                artworkRuntimeData.spineIndicatorPaint.flags = artworkRuntimeData.spineIndicatorPaint.flags or Paint.ANTI_ALIAS_FLAG
                canvas.save()
                try {
                    // Moves the origin back up to the coverFrame top, so these lines bound the
                    // whole cover rather than the page.
                    canvas.translate(0.0f, (-contentFrame!!.top.toFloat()) / scaleY)
                    // Offset by half the stroke so each line lies inside the cover rather than
                    // half outside its edge.
                    canvas.drawLine(
                        0f, sw / 2, artworkRuntimeData.halfSpineWidth, sw / 2,
                        artworkRuntimeData.spineIndicatorPaint
                    )
                    canvas.drawLine(
                        0f, artworkRuntimeData.coverRect.height - sw / 2,
                        artworkRuntimeData.halfSpineWidth, artworkRuntimeData.coverRect.height - sw / 2,
                        artworkRuntimeData.spineIndicatorPaint
                    )

                    val sw2 = 0.5f / scaleY
                    artworkRuntimeData.spineIndicatorPaint.strokeWidth = sw2
                    if (artworkRuntimeData.numPages >= 0) {
                        canvas.drawLine(
                            artworkRuntimeData.halfSpineWidth, 0f,
                            artworkRuntimeData.halfSpineWidth, contentFrame!!.top.toFloat() / scaleY,
                            artworkRuntimeData.spineIndicatorPaint
                        )
                        canvas.translate(0.0f, (+contentFrame!!.top.toFloat()) / scaleY)
                        // Runs from the page bottom to the midpoint of the height difference: a
                        // cover of 325 and a page of 280 give 280 to 302.5, less half the stroke.
                        canvas.drawLine(
                            artworkRuntimeData.halfSpineWidth,
                            artworkRuntimeData.pageRect.height + sw2 / 2,
                            artworkRuntimeData.halfSpineWidth,
                            artworkRuntimeData.pageRect.height + (artworkRuntimeData.coverRect.height - artworkRuntimeData.pageRect.height) / 2 - sw2 / 2,
                            artworkRuntimeData.spineIndicatorPaint
                        )
                    }
                } finally {
                    // Undoes only the canvas transforms. Paint stroke widths stay changed, which
                    // is why each use sets its own first.
                    canvas.restore()
                }
            }
        } finally {
            // Pairs with the save above; finally keeps the canvas balanced if drawing throws.
            canvas.restore()
        }
    }

    /**
     * Until contentFrame is found in init, children go to this view itself, which is how the
     * inflated layout attaches. Afterwards every child, including those declared inside this view
     * in XML, goes into contentFrame.
     */
    override fun addView(child: View?) {
        if (contentFrame != null) {
            contentFrame!!.addView(child)
        } else {
            super.addView(child)
        }
    }

    override fun addView(child: View?, index: Int) {
        if (contentFrame != null) {
            contentFrame!!.addView(child, index)
        } else {
            super.addView(child, index)
        }
    }

    override fun addView(child: View?, width: Int, height: Int) {
        if (contentFrame != null) {
            contentFrame!!.addView(child, width, height)
        } else {
            super.addView(child, width, height)
        }
    }

    override fun addView(child: View?, params: ViewGroup.LayoutParams?) {
        if (contentFrame != null) {
            contentFrame!!.addView(child, params)
        } else {
            super.addView(child, params)
        }
    }

    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        if (contentFrame != null) {
            contentFrame!!.addView(child, index, params)
        } else {
            super.addView(child, index, params)
        }
    }

    /**
     * Drawing properties of a page that depend on the binding (hardcover, lay-flat).
     */
    inner class ArtworkProperties(hardCover: Boolean, layFlat: Boolean) {

        val shadowGradientDrawable: Drawable
        val shadowInset: Rect

        val coverExtraSizeHorz: Float
        val coverExtraSizeVert: Float

        /**
         * Needs the outer view's context for the drawables. The !! throws if a drawable cannot be
         * loaded.
         */
        init {
            if (layFlat) {
                shadowGradientDrawable = ContextCompat.getDrawable(context, R.drawable.photobook_page_gradient_flat)!!
            } else {
                shadowGradientDrawable = ContextCompat.getDrawable(context, R.drawable.photobook_page_gradient)!!
            }

            // A new Rect for each instance, since setBookProperties mutates it for left pages.
            shadowInset = Rect(0, 2, 5, 5)

            coverExtraSizeHorz = if (hardCover) {
                70f
            } else {
                0f
            }
            coverExtraSizeVert = if (hardCover) {
                50f
            } else {
                0f
            }
        }
    }

    /**
     * Geometry and paints used for drawing the decoration.
     *
     * @param halfSpineWidth half of the spine width
     *
     * @param numPages Controls the stacked pages drawn beside the page; below 0 none are drawn.
     *
     * @param coverRect The rectangle of the whole cover artwork, used to scale into the view.
     *
     * @param pageRect The rectangle of the page.
     *
     * @param coverRectPaint Paint used to fill the stacked pages
     *
     * @param pageRectPaint Paint used for the page edges
     *
     * @param spineIndicatorPaint Paint used for the spine and the spine indicator
     *
     * @param pageInset The width of each stacked page.
     *
     * @param rightSide Whether the page lies on the right side of the book.
     *
     * @param isCover Whether the page is the cover.
     */
    data class ArtworkRuntimeData(
        val halfSpineWidth: Float = 0.0f,
        val numPages: Int = 0,
        val coverRect: de.brilaro.cewe.wdyppm.v1.Rect = de.brilaro.cewe.wdyppm.v1.Rect(),
        val pageRect: de.brilaro.cewe.wdyppm.v1.Rect = de.brilaro.cewe.wdyppm.v1.Rect(),
        val coverRectPaint: Paint = Paint(),
        val pageRectPaint: Paint = Paint(),
        val spineIndicatorPaint: Paint = Paint(),
        var pageInset: Float = 0.0f,
        val rightSide: Boolean = true,
        val isCover: Boolean = false
    )
}
