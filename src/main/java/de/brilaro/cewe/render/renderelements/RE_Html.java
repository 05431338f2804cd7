/*
 * Draws an RHTML object's markup onto a canvas. The markup is parsed into a DOM once per MD5 hash
 * and kept in a map the caller supplies. Each draw builds and lays out a fresh HTMLEngine render
 * tree at the object's width and height, scales the canvas by fac, fills any non-transparent
 * background, and paints the tree. A second render path instead sends the object's HTML area to an
 * OutputContext through HtmlTextEditorPPM; it needs the object to be a PPMRObject.
 */
package de.brilaro.cewe.render.renderelements;

import com.brilaro.wdg.Color;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;

import de.brilaro.bellerophonjni.api.OutputContext;
import de.brilaro.cewe.ppm.PPMRObject;
import de.brilaro.cewe.render.model.RHTML;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.core.io.UtilHash;
import de.brilaro.html.HTMLEngine;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import java.util.HashMap;

import org.w3c.dom.Document;

public class RE_Html extends AbsRenderElementProduction<RHTML>
{

    private boolean mUseAntialiasing = true;

    /** parsed documents, keyed by the MD5 hash of their markup */
    private final HashMap<String, Document> mCache;

    /**
     * The cache is held by reference, so instances given the same map share parsed documents.
     */
    public RE_Html(IGraphics gfx, RHTML rhtml, HashMap<String, Document> cache)
    {
        super(gfx, rhtml);
        mCache = cache;
    }

    public void setUseAntialiasing(boolean useAA)
    {
        mUseAntialiasing = useAA;
    }


    @Override
    protected void render(ICanvas canvas, float fac) throws Exception
    {
        String html = getObject().getMarkup();

        String htmlHash = UtilHash.getMD5(html);
        Document doc = mCache.get(htmlHash);

        // On a miss the markup is parsed and stored, so later draws of identical markup reuse that
        // Document.
        if(doc == null)
        {
            doc = XMLHelper.load(html);
            mCache.put(htmlHash,doc);
        }

        HTMLEngine engine = new HTMLEngine(getContext());
        engine.setUseAntiAlias(mUseAntialiasing);
        engine.buildRenderTree(doc);
        // Layout uses the object's unscaled size; fac is applied to the canvas afterwards, so line
        // breaking does not depend on output resolution.
        engine.layoutRenderTree(getObject().getWidth(), getObject().getHeight());


        canvas.save();
        canvas.scale(fac, fac);
        int bgCol = getObject().getBackgroundColor();
        int bgAlpha = Color.alpha(bgCol);
        if(bgAlpha > 0)
        {
            try
            {
                int bgColStacked = Color.argb(Color.alpha(bgCol), Color.red(bgCol), Color.green(bgCol), Color.blue(bgCol));
                // The inner save/restore limits the clip to the background fill, so the HTML tree
                // painted later is not clipped to the object bounds.
                canvas.save();
                canvas.clipRect(0, 0, getObject().getWidth(), getObject().getHeight());
                canvas.drawColor(bgColStacked);
            }
            finally
            {
                canvas.restore();
            }
        }

        engine.paintRenderTree(canvas);

        canvas.restore();
    }


    public void render(OutputContext output, float scale)
    {
        HtmlTextEditorPPM.editHTML(((PPMRObject) getObject()).getArea().getAbstraction(AreaHtml.class)).render(output, new double[]{0, 0, getObject().getWidth() * scale, getObject().getHeight() * scale});
    }
}
