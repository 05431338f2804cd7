/*
 * Renders a production background either as a flat colour fill or as an image inside a transformed
 * matrix. When the background colour is fully transparent, build sizes the area, configures one
 * reused Matrix with the area bounds, a horizontal alignment shift and a rotation about the area
 * centre, adds it to the container and builds the child widgets into it. The child pairs a touch
 * target covering the area with an image drawn in a rect the size of the page-bleed plane, centred
 * in the area with its sides swapped for quarter turns. Both nested state rects read the area and
 * background under locks and look up the plane once, at construction.
 */
package de.brilaro.cewe.grendelppm.widget

import android.graphics.Color
import de.brilaro.cewe.grendelppm.context.BuildContext
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateColor
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateRect
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateRectArea
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateResourceBackgroundImageInPlane
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground
import de.brilaro.cewe.wdyppm.v1.BackgroundAlignment
import de.brilaro.cewe.wdyppm.v1.Plane
import de.brilaro.cewe.wdyppm.v1.PlaneType
import de.brilaro.grendel.xml.Container
import de.brilaro.grendel.xml.Matrix

class WidgetImageProductionBackground(private val areaProductionBackground: AreaProductionBackground) : Widget {
    /**
     * Sizes the image rect from the SinglePageBleed plane inset rather than from the area. For a
     * plane inset of 200 by 100 rotated 90 degrees in a 300 by 300 area, width becomes 100, height
     * 200, x is 100 and y is 50.
     */
    private class WidgetStateRectRotatedPlaneCenteredInArea(private val areaProductionBackground: AreaProductionBackground) : WidgetStateRect {
        private val plane: Plane

        override var x: Double = 0.0
        override var y: Double = 0.0
        override var width: Double = 0.0
        override var height: Double = 0.0

        init {
            plane = areaProductionBackground.area.parentGroup.getPlane(PlaneType.SinglePageBleed)
        }

        override fun build(buildContext: BuildContext) {
            val area = areaProductionBackground.area

            if (area != null) {
                // Locks the area and then the background so rotation, plane inset and area size
                // are read together; the other branch locks only the background.
                synchronized(area) {
                    areaProductionBackground.apply {
                        synchronized(this) {
                            // width and height of the plane are swapped when rotated by 90 or 270 degrees
                            if ((rotation?.degree ?: 0) % 180 == 0) {
                                width = plane.inset.width.toDouble()
                                height = plane.inset.height.toDouble()
                            } else {
                                height = plane.inset.width.toDouble()
                                width = plane.inset.height.toDouble()
                            }
                            // Centring gives a negative x or y when the (possibly swapped) plane
                            // is larger than the area.
                            x = (area.width - width) / 2
                            y = (area.height - height) / 2
                        }
                    }
                }
            } else {
                synchronized(areaProductionBackground) {
                    // Same rule as above: any degree that is not a multiple of 180, including
                    // negative ones such as -90, swaps the sides.
                    if ((areaProductionBackground.rotation?.degree ?: 0) % 180 == 0) {
                        width = plane.inset.width.toDouble()
                        height = plane.inset.height.toDouble()
                    } else {
                        height = plane.inset.width.toDouble()
                        width = plane.inset.height.toDouble()
                    }
                    val currentArea = areaProductionBackground.area
                    x = (currentArea.width - width) / 2
                    y = (currentArea.height - height) / 2
                }
            }
        }

    }

    /**
     * Takes its bounds from the area through the parent build, then adds the horizontal alignment
     * shift and the rotation that the outer build applies to the matrix.
     */
    private class WidgetStateRectBackgroundArea(private val areaProductionBackground: AreaProductionBackground) : WidgetStateRectArea(areaProductionBackground.area) {
        private val plane: Plane

        var backgroundRotation: Int = 0
        var alignmentTranslationX: Double = 0.0

        init {
            plane = areaProductionBackground.area.parentGroup.getPlane(PlaneType.SinglePageBleed)
        }

        override fun build(buildContext: BuildContext) {
            val area = areaProductionBackground.area

            if (area != null) {
                synchronized(area) {
                    areaProductionBackground.apply {
                        synchronized(this) {
                            // Must run first, because the alignment offset below reads the width
                            // it sets.
                            super.build(buildContext)

                            // Half the difference between plane inset width and area width: for an
                            // inset of 200 and an area of 400, the LEFT group gives -100, RIGHT
                            // gives 100, and CENTER or no alignment give 0.
                            alignmentTranslationX = when (alignment) {
                                BackgroundAlignment.LEFT, BackgroundAlignment.CENTER2, BackgroundAlignment.CROP_CENTER_SINGLE_PAGE -> (plane.inset.width - this@WidgetStateRectBackgroundArea.width) / 2.0
                                BackgroundAlignment.RIGHT -> -((plane.inset.width - this@WidgetStateRectBackgroundArea.width) / 2.0)
                                BackgroundAlignment.CENTER -> 0.0
                                null -> 0.0
                            }
                            // A missing rotation counts as 0 degrees.
                            backgroundRotation = rotation?.degree ?: 0
                        }
                    }
                }
            } else {
                synchronized(areaProductionBackground) {
                    super.build(buildContext)

                    alignmentTranslationX = when (areaProductionBackground.alignment) {
                        BackgroundAlignment.LEFT, BackgroundAlignment.CENTER2, BackgroundAlignment.CROP_CENTER_SINGLE_PAGE -> (plane.inset.width - this@WidgetStateRectBackgroundArea.width) / 2.0
                        BackgroundAlignment.RIGHT -> -((plane.inset.width - this@WidgetStateRectBackgroundArea.width) / 2.0)
                        BackgroundAlignment.CENTER -> 0.0
                        null -> 0.0
                    }


                    backgroundRotation = areaProductionBackground.rotation?.degree ?: 0
                }
            }
        }

    }

    /**
     * Created on the first image build from the build context and reused afterwards; it is never
     * created while the colour path returns early.
     */
    private lateinit var grendelMatrix: Matrix

    private val planeRect = WidgetStateRectRotatedPlaneCenteredInArea(areaProductionBackground)
    /**
     * The touch widget covers the whole area while the image is drawn in planeRect, which is also
     * handed to the resource state so both work from the same rect object.
     */
    private val child = WidgetContainer(WidgetTouch(areaProductionBackground.area, WidgetStateRectArea(areaProductionBackground.area)),
            WidgetImageSimple(planeRect, WidgetStateResourceBackgroundImageInPlane(areaProductionBackground, planeRect)))
    private val areaRect = WidgetStateRectBackgroundArea(areaProductionBackground)
    /** A one-colour background has no image: its area is filled with the colour. */
    private val colorRect = WidgetFillColorRect(WidgetStateRectArea(areaProductionBackground.area), WidgetStateColor { areaProductionBackground.backgroundColor })


    override fun build(buildContext: BuildContext, container: Container): Boolean {
        // Any non-zero alpha selects the colour fill and skips the matrix and image entirely.
        if (Color.alpha(areaProductionBackground.backgroundColor) != 0) {
            return colorRect.build(buildContext, container)
        }

        if (!::grendelMatrix.isInitialized) {
            grendelMatrix = Matrix(buildContext.grendelContext)
        }

        // Refreshes bounds, offset and rotation before the matrix reads them.
        areaRect.build(buildContext)


        grendelMatrix.apply {
            // The same matrix is reused across builds, so it is cleared and reset before being
            // configured again.
            clear()
            reset()
            this.x = areaRect.x.toDouble()
            this.y = areaRect.y.toDouble()
            this.width = areaRect.width.toDouble()
            this.height = areaRect.height.toDouble()
            translate(areaRect.alignmentTranslationX, 0.0)
            // Degrees are converted to radians, for example 90 becomes π/2, and the turn is about
            // the area centre.
            rotate(areaRect.backgroundRotation / 180.0 * Math.PI, areaRect.centerX, areaRect.centerY)
        }
        container.apply {
            // The matrix is added to the given container on every build.
            add(grendelMatrix)
        }

        // The child is built into the matrix, so the touch area and image are placed under its
        // translation and rotation.
        return child.build(buildContext, grendelMatrix)
    }

    /**
     * Only delegates to the Widget default.
     */
    override fun destroy() {
        super.destroy()
    }
}
