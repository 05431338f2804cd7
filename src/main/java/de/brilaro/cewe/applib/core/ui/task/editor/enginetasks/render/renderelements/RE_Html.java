/*
 * Renders an HTML text area as a cached bitmap and draws it, with an empty-text placeholder when
 * there is nothing to show. doPrepare builds a RenderBuffer from HtmlTextEditorPPM.createBitmap at
 * the requested resolution scale. renderClipped takes a counted reference to that buffer, draws
 * the background colour, then draws the bitmap scaled back by the buffer's resScale, optionally
 * tinted by a refinement gradient. Buffers are reference-counted: the element holds one reference,
 * each drawer takes and releases another, and the last release destroys the bitmap. The animation
 * methods keep 9-value inner matrices for this element and for the element it swaps with.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;

import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IRegion;
import com.brilaro.wdg.ITypeface;
import com.brilaro.wdg.IXfermode;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.task.editor.draw.DrawController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.applib.core.utils.refinement.DeviceRotationSensorManager;
import de.brilaro.cewe.applib.core.utils.refinement.UtilRefinementGradient;
import de.brilaro.cewe.ppm.PPMRHTML;
import de.brilaro.cewe.ppm.PPMRObject;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.model.RHTML;
import de.brilaro.cewe.render.model.RImage;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.RefinementType;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.core.io.UtilHash;
import de.brilaro.html.HTMLEngine;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidShader;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import java.util.HashMap;

import org.w3c.dom.Document;

/**
 * Render element for an RHTML object whose prepared output is a single RenderBuffer in
 * mRenderbuffer; geometry, alpha and animation state come from the base class.
 */
public class RE_Html extends AbsRenderElement<RHTML> {

    /**
     * When true, renderClipped lays out and paints the markup with HTMLEngine straight onto the
     * canvas; while false, the buffered bitmap path runs.
     */
    private static final boolean DEBUG_DRAW_WITH_ANDROID_CANVAS = false;
    /**
     * Parsed documents keyed by the MD5 of their markup; the map comes from the caller and may be
     * shared, and only renderDebugClipped reads or fills it.
     */
    private final HashMap<String, Document> mCache;
    /**
     * Placeholder line shown when the text is empty.
     */
    private final String mEmptyStringText;
    /**
     * Second placeholder line drawn in the handwriting typeface; null means only mEmptyStringText
     * is laid out.
     */
    private final String mEmptyStringSignature;
    /**
     * Non-null only when the object's area carries entangled-area markers; while set, no
     * placeholder is drawn.
     */
    private Area mEntangledArea;
    private CWProject<? extends ProjectDocument> mProject;
    private AreaHelper mAreaHelper;
    /**
     * Current prepared buffer; this field owns one reference, and it is only read or swapped
     * through the synchronized refRenderBuffer and setRenderbuffer.
     */
    private RenderBuffer mRenderbuffer;
    /**
     * When true, getResScalePinned defers to the base class's pinning; when false, the requested
     * resolution is used unchanged.
     */
    private boolean mFixedMaxRes;
    /**
     * Allocated only in resetAnimations; the no-swap branches of computeAnimationFrame and
     * hasAnimationStopped write the object's inner matrix into it.
     */
    private float[] mAnimInnerMatrix;
    /**
     * Inner matrix of the swap target, set by onSetSwapRenderElement or filled lazily from the
     * swap holder; null means no target matrix is known.
     */
    private float[] mAnimInnerMatrixPrevElem;
    private ITypeface mTypefaceHandwriting;

    /**
     * Stores the collaborators, resolves the handwriting typeface once, and computes the entangled
     * area for the initial object.
     */
    public RE_Html(Context ctx, IGraphics g, ImageCache cache, RHTML rhtml, HashMap<String, Document> docCache,
                   String emptyHtmlText, String emptyStringSignature, CWProject<? extends ProjectDocument> project,
                   boolean includeScaleIntoResolution) {
        super(g, cache, rhtml, project.getDSPool());
        mCache = docCache;
        mProject = project;
        mAreaHelper = AreaHelper.CreateWithProject(mProject);
        mEmptyStringText = emptyHtmlText;
        mEmptyStringSignature = emptyStringSignature;
        mFixedMaxRes = includeScaleIntoResolution;
        // Typeface used only for the signature line of the placeholder.
        mTypefaceHandwriting = mGraphics.getFontManager().getFontFamily("Palmer").getTypeface(FontStyle.Weight
                .NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT);
        // Runs after super so that getObject already returns rhtml.
        updateEntangledAreas();
    }

    @Override
    public void addClipRect(final ICanvas canvas, IRegion.Op op) {
        // Clips to the element's rectangle in its own rotated frame: translate to the rounded
        // top-left, rotate around the rounded centre, clip, then restore only the matrix.
        UtilWDYPPM.Orientation orientation = UtilWDYPPM.Orientation.getOrientation((int) (getRotation()
                + getPrjRot()));
        UtilWDYPPM.Orientation.isWidthHeightSwapped(orientation);
        float width = getWidth();
        float height = getHeight();
        IMatrix matrix = canvas.getMatrix();
        // Integer division after rounding, so a width of 101.4 rounds to 101 and gives a centre x
        // of 50.
        int centerX = AbsRenderElement.round(getWidth()) / 2, centerY = AbsRenderElement.round(getHeight()) / 2;
        canvas.translate(AbsRenderElement.round(getLeft()), AbsRenderElement.round(getTop()));
        canvas.rotate(getRotation(), centerX, centerY);
        RectF dstClippingRect = new RectF(0, 0, width, height);
        // 1 px: ignore anti-alias
        canvas.clipRect(dstClippingRect.left + 1, dstClippingRect.top + 1, dstClippingRect.right - 1, dstClippingRect
                .bottom - 1, op);
        // Only the matrix is put back, so the clip added above stays in effect for the caller.
        canvas.setMatrix(matrix);
    }

    @Override
    public void updateEntangledAreas() {
        // Reset first, so a failed lookup below leaves no stale area behind.
        mEntangledArea = null;
        // Any exception during the lookup, such as an object that is not a PPMRObject, leaves the
        // area null.
        try {
            if (((PPMRObject) getObject()).getArea().getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED)
                    .getSize() > 0) {
                mEntangledArea = ((PPMRObject) getObject()).getArea();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void updateRenderObject(RHTML newRenderObject) {
        super.updateRenderObject(newRenderObject);
        // The new object may carry different markers, so entanglement is recomputed after the base
        // class stores it.
        updateEntangledAreas();
    }

    /**
     * For PPMRHTML objects, areas restricted to fixed content with a variable background never
     * show the placeholder; otherwise it shows when the editor text is empty. Other objects fall
     * back to isEmpty.
     */
    private boolean needsEmptyText() {
        if (getObject() instanceof PPMRHTML) {
            AreaHtml a = (AreaHtml) ((PPMRHTML) getObject()).getDelegate();
            if (a.getArea().getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag
                    .FIXED_CONTENT_VARIABLE_BACKGROUND)) {
                return false;
            }

            return HtmlTextEditorPPM.editHTML(a).getText().isEmpty();
        } else {
            return isEmpty();
        }
    }

    @Override
    protected void renderDecorations(ICanvas canvas, float scale) {
        super.renderDecorations(canvas, scale);
        float width = getWidth();
        float height = getHeight();
        drawPlaceholderEmpty(canvas, scale, width, height);
    }

    @Override
    protected void drawPlaceholderEmpty(ICanvas canvas, float scale, float width, float height) {
        if (!needsEmptyText()) {
            return;
        }
        if (mEntangledArea != null) {
            return;
        }

        // Light grey fill; when the effective alpha is below 255 it is mapped into 0..196. For
        // example, getAlpha 128 with getAlphaContent 0 gives 128.0, and then (int)(128/255*196) =
        // 98.
        IPaint paint = mGraphics.createPaint();
        // draw semi transparent light background
        paint.setStyle(IPaint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(0xC4C4C4C4);
        float alpha = getAlpha() / 255.0F * (255 - getAlphaContent());
        if (alpha < 255.0F) {
            paint.setAlpha((int) (alpha / 255.0f * 196));
        }
        canvas.drawRect(0, 0, width, height, paint);

        // prepare texts
        // text: 80dp
        float margin = UIProperties.GetMargin();
        // Padding is twice the margin on each measured width; the text starts at 80dp but never
        // exceeds the element height.
        float padding = margin * 2;
        float textSize = Math.min(UIProperties.dipToPix(80), height);
        // A third of the text size is used as the gap between the text line and the signature
        // line.
        float letterSpacing = textSize / 3.0f;
        paint.setTextSize(textSize);

        float pixTextWidth;
        float pixSignatureWidth;
        float pixTextAndSignatureWidth = 0;
        float pixTextHeight = textSize;
        float pixTextAndSignatureHeight = textSize;

        // Widths include padding. With a signature, the height is two lines plus padding plus the
        // gap: textSize 60 and padding 20 give 60*2 + 20 + 20 = 160.
        pixTextWidth = paint.measureText(mEmptyStringText) + padding;

        pixSignatureWidth = (mEmptyStringSignature == null ? 0 : paint.measureText(mEmptyStringSignature) + padding);
        pixTextAndSignatureHeight = (mEmptyStringSignature == null ? pixTextHeight :
                (pixTextHeight * 2.0f + padding + letterSpacing));

        // Fixed auto-rotation forces the default orientation; otherwise the element and project
        // rotations are summed. For swapped orientations, width and height are exchanged so
        // fitting happens in the text's own frame.
        UtilWDYPPM.Orientation finalOrientation = getObject().isFixedAutoRotation() ? UtilWDYPPM.Orientation.DEFAULT :
                UtilWDYPPM.Orientation.getOrientation((int) (getRotation() + getPrjRot()));
        float finalWidth = UtilWDYPPM.Orientation.isWidthHeightSwapped(finalOrientation) ? height : width;
        float finalHeight = UtilWDYPPM.Orientation.isWidthHeightSwapped(finalOrientation) ? width : height;

        // reduce text size to fit in given area
        float minScaledTextSize = UIProperties.dipToPix(8);
        // Each pass shrinks the text by 2 px and remeasures until it fits. Below 8dp it switches
        // to one-line measurements, and at a size of 0 or less it returns without drawing, so the
        // loop always ends.
        while (true) {
            // pixTextAndSignatureWidth stays 0 until the one-liner branch sets it, so it only
            // limits the one-line layout.
            if (pixTextWidth > finalWidth || pixSignatureWidth > finalWidth || pixTextAndSignatureHeight >
                    finalHeight || pixTextAndSignatureWidth > finalWidth) {
                if (textSize > 0) {
                    textSize -= 2;
                    paint.setTextSize(textSize);
                    pixSignatureWidth =
                            (mEmptyStringSignature == null ? 0 : paint.measureText(mEmptyStringSignature) + padding);
                    if (textSize < minScaledTextSize) {
                        // fall back to an one-liner
                        pixTextWidth = paint.measureText(mEmptyStringText + " & ") + margin;
                        pixTextAndSignatureWidth = (mEmptyStringSignature == null ? pixTextWidth :
                                pixTextWidth + paint.measureText(mEmptyStringSignature) + margin);
                        pixTextHeight = textSize;
                        pixTextAndSignatureHeight = textSize;
                    } else {
                        pixTextWidth = paint.measureText(mEmptyStringText) + padding;
                        pixTextHeight = textSize;
                        letterSpacing = textSize / 3.0f;
                        pixTextAndSignatureHeight = (mEmptyStringSignature == null ? textSize :
                                pixTextHeight * 2.0f + padding + letterSpacing);
                    }
                } else {
                    // nothing to draw
                    return;
                }
            } else {
                break;
            }
        }

        // Text is opaque black, reduced only by the object's own alpha.
        paint.setColor(0xFF000000);
        int objectAlpha = getAlpha();
        if (objectAlpha < 255) {
            paint.setAlpha(objectAlpha);
        }

        // The negated orientation angle turns the text upright; it rotates about the element
        // centre, and save/restore keeps the rotation away from later drawing.
        int degrees = -UtilWDYPPM.Orientation.getRotation(finalOrientation);

        if (degrees != 0) {
            // rotate text
            canvas.save();
            canvas.rotate(degrees, width / 2F, height / 2F);
            drawEmptyPlaceholderString(canvas, width, height, pixTextWidth, textSize, paint, minScaledTextSize);
            canvas.restore();
        } else {
            drawEmptyPlaceholderString(canvas, width, height, pixTextWidth, textSize, paint, minScaledTextSize);
        }
    }

    /**
     * Picks one of three layouts. Two lines are used when drawing is supported, a signature exists
     * and the text stayed above the minimum size. A single " & " line is used when it shrank below
     * that size. The text alone is used otherwise.
     */
    private void drawEmptyPlaceholderString(ICanvas canvas, float elementWidth, float elementHeight,
                                            float pixTextWidth, float textSize,
                                            IPaint paint, float minScaledTextSize) {
        float margin = UIProperties.GetMargin();
        boolean drawingSupported = DrawController.isDrawingSupported();
        if (drawingSupported && mEmptyStringSignature != null && textSize > minScaledTextSize) {
            // First baseline sits a third of the text size above the centre; the signature
            // baseline sits one text size below it.
            canvas.drawText(mEmptyStringText,
                    (elementWidth / 2.0f) - (pixTextWidth / 2.0f) + (margin),
                    (elementHeight / 2.0f) - (textSize / 3.0f),
                    paint);
            paint.setTypeface(mTypefaceHandwriting);
            // The signature is remeasured in the handwriting typeface just set, so it is centred
            // by its own width.
            float pixSignatureWidth = +paint.measureText(mEmptyStringSignature) + (margin * 2);
            canvas.drawText(mEmptyStringSignature,
                    (elementWidth / 2.0f) - (pixSignatureWidth / 2.0f) + (margin),
                    (elementHeight / 2.0f) + textSize,
                    paint);
        } else {
            if (drawingSupported && mEmptyStringSignature != null) {
                // one liner
                float pixSignatureWidth = paint.measureText(mEmptyStringSignature) + (margin);
                String combinedText = mEmptyStringText + " & ";
                float pixTextAndSignatureWidth = pixTextWidth + pixSignatureWidth;
                // Centres the combined width of the text and the signature; the baseline is a
                // third of the text size below the centre.
                float startPixX = (elementWidth / 2.0f) - (pixTextAndSignatureWidth / 2.0f);
                float startPixY = (elementHeight / 2.0f) + (textSize / 3.0f);
                canvas.drawText(combinedText,
                        startPixX + (margin),
                        startPixY,
                        paint);
                paint.setTypeface(mTypefaceHandwriting);
                // Starts where the " & " text ends, because pixTextWidth was measured for that
                // combined string.
                canvas.drawText(mEmptyStringSignature,
                        startPixX + pixTextWidth,
                        startPixY,
                        paint);
            } else {
                canvas.drawText(mEmptyStringText,
                        (elementWidth / 2.0f) - (pixTextWidth / 2.0f) + (margin),
                        (elementHeight / 2.0f) + (textSize / 3.0f),
                        paint);
            }
        }
    }

    /**
     * Works on a copy, so the buffered bitmap stays untinted. The gradient is drawn with SRC_ATOP,
     * so only pixels that already have alpha (the text) take its colour. The gradient is sized by
     * the longest side and shifted by the sensor's first two angles, or 0 when there is no
     * reading.
     */
    private void drawRefinementBitmap(ICanvas dst, IBitmap bmp, IPaint paint, RefinementType refinementType) {
        //basic implementation for RE_Html
        IBitmap bmpDeepCopy = UtilBitmap.copy(bmp);
        int maxSideLength = Math.max(bmp.getWidth(), bmp.getHeight());
        float[] angle = DeviceRotationSensorManager.INSTANCE.getCurrentSensorRotation();
        float x = angle == null ? 0 : angle[0];
        float y = angle == null ? 0 : angle[1];
        LinearGradient gradient = UtilRefinementGradient.getCurrentFrameDiagonalRefinementGradient(refinementType,
                maxSideLength, x, y);
        IPaint internalPaint = mGraphics.createPaint();
        internalPaint.setAntiAlias(true);
        internalPaint.setShader(new AndroidShader(gradient));
        internalPaint.setXfermode(mGraphics.createXfermode(IXfermode.Mode.SRC_ATOP));

        ICanvas c = mGraphics.createCanvas(bmpDeepCopy);
        c.drawRect(0, 0, bmpDeepCopy.getWidth(), bmpDeepCopy.getHeight(), internalPaint);
        dst.drawBitmap(bmpDeepCopy, 0, 0, paint);
        // The copy exists only for this draw and is freed at once.
        bmpDeepCopy.destroy();
    }

    /**
     * Parses the markup (reusing the MD5-keyed cache), lays it out at the element's size, and
     * paints it at the given scale over the clipped background colour.
     */
    private void renderDebugClipped(ICanvas canvas, float scale, int imgAlpha) throws Exception {
        String docHtml = getObject().getMarkup();
        String h = UtilHash.getMD5(docHtml);
        Document doc = mCache.get(h);
        if (doc == null) {
            doc = XMLHelper.load(docHtml);
            mCache.put(h, doc);
        }

        HTMLEngine engine = new HTMLEngine(mGraphics);
        engine.buildRenderTree(doc);
        engine.layoutRenderTree(getWidth(), getHeight());
        canvas.save();

        canvas.scale(scale, scale);

        int col = getObject().getBackgroundColor();
        if (Color.alpha(col) > 0) {
            try {
                canvas.save();
                canvas.clipRect(0, 0, getWidth(), getHeight());
                canvas.drawColor(col);
            } finally {
                canvas.restore();
            }
        }

        engine.paintRenderTree(canvas);
        canvas.restore();

    }

    @Override
    protected void renderClipped(ICanvas canvas, float scale, int imgAlpha) throws Exception {
        if (DEBUG_DRAW_WITH_ANDROID_CANVAS) {
            renderDebugClipped(canvas, scale, imgAlpha);
            return;
        }

        // Taking a reference keeps the bitmap alive even if doDestroy or a new doPrepare replaces
        // the buffer mid-draw. Nothing is drawn before the first prepare.
        RenderBuffer buffer = null;
        if ((buffer = refRenderBuffer()) == null)
            return;

        try {
            IPaint paint = createPaint();
            paint.setAlpha(imgAlpha);

            // Background is drawn in element units at the canvas scale, clipped to the element,
            // and placed before the bitmap so the text lands on top.
            int col = getObject().getBackgroundColor();
            if (Color.alpha(col) > 0) {
                canvas.save();
                canvas.scale(scale, scale);
                canvas.clipRect(0, 0, getWidth(), getHeight());
                canvas.drawColor(col);
                canvas.restore();
            }

            canvas.save();
            // The bitmap is in pixels at resScale, so dividing maps it back. With scale 2 and
            // resScale 4, a 400 px bitmap for a 100-wide element is drawn at 0.5, which is 200 px.
            scale /= buffer.resScale;
            canvas.scale(scale, scale);
            CWProject<ProjectDocument> project = (CWProject<ProjectDocument>) mProject;
            RefinementType refinementType = UtilProject.getRefinementType(project.getModel().get());
            // Refined elements draw a tinted copy only when the project has a refinement type
            // other than NONE.
            if (this.getObject().willBeRefined() && refinementType != RefinementType.NONE) {
                drawRefinementBitmap(canvas, buffer.bitmap, paint, refinementType);
            } else {
                // do not draw the bitmap if a refinement will be applied to the later!
                canvas.drawBitmap(buffer.bitmap, 0, 0, paint);
            }
            canvas.restore();

        } finally {
            if (buffer != null) {
                // Releases the reference taken above; if the buffer was already replaced, this may
                // destroy its bitmap.
                buffer.delRef();
            }

        }
    }

    /**
     * Builds a buffer with a reference count of 0, recording the background, resolution scale and
     * MD5 of the markup. The bitmap comes from the area's HTML editor at the element size and
     * scale.
     */
    private RenderBuffer createRenderBuffer(float resolutionScale) throws Exception {
        SkiaGraphics.getInstance();

        int bgColor = getObject().getBackgroundColor();

        final String h = UtilHash.getMD5(getObject().getMarkup());

        RenderBuffer result = new RenderBuffer();
        result.bgColor = bgColor;
        result.resScale = resolutionScale;
        result.contentHash = h;

        try {
            AreaHtml a = ((PPMRObject) getObject()).getArea().getAbstraction(AreaHtml.class);
            HtmlTextEditorPPM e = HtmlTextEditorPPM.editHTML(a);
            result.bitmap = AndroidBitmap.wrap(e.createBitmap(getWidth(), getHeight(), resolutionScale));

        } catch (Throwable t) {
            // Logged, then rethrown, so doPrepare fails and the previous buffer stays in place.
            t.printStackTrace();
            throw t;
        }

        // Must follow the bitmap assignment, because the key uses the bitmap's actual width and
        // height.
        result.calcKey();
        return result;
    }

    @Override
    protected void doPrepare(ResScalePinned reqResPinned, boolean recycleMode) throws Exception {
        super.doPrepare(reqResPinned, recycleMode);
        // setRenderbuffer drops the old buffer's reference and takes one on the new buffer.
        setRenderbuffer(createRenderBuffer(reqResPinned.get()));
    }

    @Override
    protected boolean shouldDoPrepareAsUpdate() {
        //force the prepare method to be executed as an "update"
        return true;
    }

    @Override
    protected boolean isBufferInvalidationAsynchronousSpecific() {
        return false;
    }

    /**
     * Mirrors RenderBuffer.calcKey using truncated predicted sizes (width 100.7 at scale 2 gives
     * 201). It equals a buffer's prepareKey when that bitmap has exactly those dimensions.
     */
    @Override
    protected Integer getPrepareKey(boolean recycleMode, float scale) {
        final String h = UtilHash.getMD5(getObject().getMarkup());
        return RenderBuffer.calcKey((int) (getWidth() * scale), (int) (getHeight() * scale), h, scale, getObject()
                .getBackgroundColor());
    }

    @Override
    protected boolean isBufferingNeeded() {
        return false;
    }

    @Override
    public boolean isRenderBufferTransparent() {
        return true;
    }

    /**
     * The base destroy runs under this element's lock. Dropping the buffer then frees the bitmap,
     * or defers that until a running renderClipped releases its reference.
     */
    @Override
    protected void doDestroy() {
        synchronized (this) {
            super.doDestroy();
        }
        setRenderbuffer(null);
    }

    @Override
    protected void renderAsOverlay(ICanvas canvas, float scale) throws Exception {
    }

    @Override
    protected int getRenderKey() {
        // Empty elements keep the base key; otherwise the markup hash and a shifted mix of the
        // background colour are folded in.
        int h = super.getRenderKey();
        if (!isEmpty()) {
            final String markup = getObject().getMarkup();
            if (markup != null) {
                h = h * 37 + markup.hashCode();
            }

            h = h + ((getObject().getBackgroundColor() >> 3) ^ (getObject().getBackgroundColor() << 7)) * 37;
        }
        return h;
    }

    @Override
    protected MaxResPinned getMaxResPinned() {
        return new MaxResPinned(1024);
    }

    @Override
    public void resetAnimations() {
        // Allocated once and reused on later resets.
        if (mAnimInnerMatrix == null) {
            mAnimInnerMatrix = new float[9];
        }
        RHTML rh = getObject();
        rh.getInnerMatrix(mAnimInnerMatrix);
        // Snaps the animation to the object's current geometry and inner matrix.
        getAnimation().set(rh.getLeft(), rh.getTop(),
                rh.getWidth(), rh.getHeight(),
                rh.getRotation(), mAnimInnerMatrix);
    }

    @Override
    public void onSetSwapRenderElement(ISwapElement newNextElement) {

        // Only an entangled area with a drawing abstraction gives a swap-target matrix; lookup
        // failures are ignored and count as none.
        AreaDrawing areaDrawing = null;
        try {
            for (Area area : AreaHelper.getAllEntangledAreas(
                    mProject.getModel().get().getArea(getId()))) {
                if (area.hasAbstraction(AreaDrawing.class)) {
                    areaDrawing = area.getAbstraction(AreaDrawing.class);
                    break;
                }
            }
        } catch (Throwable t) {
            //NOP
        }

        if (areaDrawing == null) {
            mAnimInnerMatrixPrevElem = null;
            return;
        }

        // For a render element, the target matrix comes from AreaHelper between the drawing area
        // and the other element's area; a missing area clears it.
        if (newNextElement instanceof IRenderElement) {
            Area areaB = mProject.getModel().get().getArea(((IRenderElement) newNextElement).getId());
            if (areaB == null) {
                mAnimInnerMatrixPrevElem = null;
                return;
            }
            mAnimInnerMatrixPrevElem = mAreaHelper.findIMatrix(areaDrawing, areaB);
        } else {
            mAnimInnerMatrixPrevElem = new float[9];

            // Uniform fit factor into the swap size: 50x80 against 100x100 gives min(0.5, 0.8) =
            // 0.5.
            float scale = Math.min(newNextElement.getSwapWidth() / getWidth(),
                    newNextElement.getSwapHeight() / getHeight());
            IMatrix transformationMatrix = mGraphics.createMatrix();
            transformationMatrix.setScale(scale, scale);

            IMatrix targetInnerScaleMatrix = mGraphics.createMatrix();
            RHTML rh = getObject();
            rh.getInnerMatrix(mAnimInnerMatrixPrevElem);
            targetInnerScaleMatrix.setValues(mAnimInnerMatrixPrevElem);

            // Scale times inner matrix, so the current inner matrix is scaled uniformly by the fit
            // factor.
            transformationMatrix.preConcat(targetInnerScaleMatrix);
            transformationMatrix.getValues(mAnimInnerMatrixPrevElem);
        }
    }

    @Override
    protected void computeAnimationFrame(RenderElementAnimation animation, ISwapElement swapElement) {
        // Animates toward the swap element's geometry and alpha, or toward the object's own state
        // and target alpha when there is none.
        if (swapElement != null) {
            if (mAnimInnerMatrixPrevElem == null) {
                // Without a precomputed target, the holder's inner image matrix is used when a
                // holder exists.
                RImage potentialRImage = ((RImage) swapElement.getSwapHolder());
                if (potentialRImage != null) { //just a IRenderElement available
                    mAnimInnerMatrixPrevElem = new float[9];
                    potentialRImage.getInnerImageMatrix(mAnimInnerMatrixPrevElem);
                }
            }
            animation.computeFrame(swapElement.getSwapLeft(), swapElement.getSwapTop(),
                    swapElement.getSwapWidth(), swapElement.getSwapHeight(),
                    swapElement.getSwapRotation(), swapElement.getSwapAlpha(),
                    mAnimInnerMatrixPrevElem);
        } else {
            RHTML rh = getObject();
            rh.getInnerMatrix(mAnimInnerMatrix);
            animation.computeFrame(rh.getLeft(), rh.getTop(),
                    rh.getWidth(), rh.getHeight(),
                    rh.getRotation(), getTargetAlpha(), mAnimInnerMatrix);
        }
    }

    @Override
    public boolean hasRefinementAnimation() {
        CWProject<ProjectDocument> project = (CWProject<ProjectDocument>) mProject;
        return isAnimationsEnabled() && getObject().willBeRefined() && UtilProject.getRefinementType(project.getModel
                ().get()) != RefinementType.NONE;
    }

    @Override
    protected boolean hasAnimationStopped(RenderElementAnimation animation, ISwapElement swapElement) {
        // Uses the same targets as computeAnimationFrame, so stopping matches the frames computed
        // there.
        if (swapElement != null) {
            if (mAnimInnerMatrixPrevElem == null) {
                RE_Html potentialRE_Image = (RE_Html) swapElement.getSwapHolder();
                if (potentialRE_Image != null) { //just a IRenderElement available
                    mAnimInnerMatrixPrevElem = new float[9];
                    potentialRE_Image.getInnerMatrix(mAnimInnerMatrixPrevElem);
                }
            }
            return animation.hasStopped(swapElement.getSwapLeft(), swapElement.getSwapTop(),
                    swapElement.getSwapWidth(), swapElement.getSwapHeight(),
                    swapElement.getSwapRotation(), swapElement.getSwapAlpha(),
                    mAnimInnerMatrixPrevElem);
        } else {
            RHTML rh = getObject();
            rh.getInnerMatrix(mAnimInnerMatrix);
            return animation.hasStopped(rh.getLeft(), rh.getTop(),
                    rh.getWidth(), rh.getHeight(),
                    rh.getRotation(), getTargetAlpha(), mAnimInnerMatrix);
        }
    }

    /**
     * Returns the animated inner matrix while animations are on and one exists, otherwise the
     * object's own; out must hold at least as many values as the animated matrix.
     */
    public final void getInnerMatrix(float[] out) {
        if (isAnimationsEnabled()) {
            float[] animMatrix = getAnimation().getInnerMatrix();
            if (animMatrix == null) {
                getObject().getInnerMatrix(out);
            } else {
                for (int i = 0; i < animMatrix.length; i++) {
                    out[i] = animMatrix[i];
                }
            }
        } else {
            getObject().getInnerMatrix(out);
        }
    }

    @Override
    public float getPreviewAspectRatio() {
        // Float division, so a zero height yields Infinity, or NaN if the width is also zero.
        return getObject().getWidth() / getObject().getHeight();
    }

    /**
     * Adds a reference under this element's lock; the caller must call delRef when done.
     */
    synchronized RenderBuffer refRenderBuffer() {
        if (mRenderbuffer == null) {
            return null;
        }
        mRenderbuffer.addRef();
        return mRenderbuffer;
    }

    /**
     * Releases the held buffer before storing the new one; passing null just releases.
     */
    synchronized void setRenderbuffer(RenderBuffer rb) {
        if (mRenderbuffer != null) {
            mRenderbuffer.delRef();
        }

        mRenderbuffer = rb;

        if (mRenderbuffer != null) {
            mRenderbuffer.addRef();
        }
    }

    @Override
    protected ResScalePinned getResScalePinned(float res) {
        // Only with fixed max resolution does the base class pin the scale; otherwise it is used
        // as requested.
        if (mFixedMaxRes) {
            return super.getResScalePinned(res);
        } else {
            return new ResScalePinned(res);
        }
    }

    /**
     * Bitmap plus the parameters it was made with. refcount starts at 0, and destroy runs when
     * delRef brings it to 0 or below.
     */
    private static class RenderBuffer {
        int bgColor;
        float resScale;
        IBitmap bitmap;
        String contentHash;
        int prepareKey;
        int refcount;

        RenderBuffer() {
        }

        /**
         * Multiplies and shift-xors the inputs into one int, wrapping on overflow. 100x50 gives
         * 1300 + 3550 = 4850 before the first shift-xor. Multiplication binds before ^, so the
         * float bits are multiplied by 11137 first.
         */
        static int calcKey(int width, int height, String contentHash, float resolutionScale, int backgroundColor) {
            int h = width * 13;
            h += height * 71;
            h = (h >> 3) ^ (h << 7);
            h = h ^ contentHash.hashCode();
            h = (h >> 3) ^ (h << 7);
            h = h ^ Float.floatToIntBits(resolutionScale) * 11137;
            h = h ^ backgroundColor * 113;

            return h;
        }

        /**
         * Stores the key from the bitmap's real size, so it is comparable with getPrepareKey.
         */
        void calcKey() {
            prepareKey = calcKey(bitmap.getWidth(), bitmap.getHeight(), contentHash, resScale, bgColor);
        }

        synchronized void addRef() {
            refcount += 1;
        }

        /**
         * Reaching zero destroys the bitmap, so callers must not use the buffer after their last
         * delRef.
         */
        synchronized void delRef() {
            refcount -= 1;
            if (refcount <= 0) {
                destroy();
            }
        }

        void destroy() {
            if (bitmap != null) {
                bitmap.destroy();
            }

        }
    }
}
